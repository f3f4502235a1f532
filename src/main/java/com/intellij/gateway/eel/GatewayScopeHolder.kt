package com.intellij.gateway.eel

import kotlinx.coroutines.CoroutineScope

/**
 * Application service whose scope runs the IJent process watchers, so they outlive the process scope.
 */
internal class GatewayScopeHolder(val coroutineScope: CoroutineScope)
