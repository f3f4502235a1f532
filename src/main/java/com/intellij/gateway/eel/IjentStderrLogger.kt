/*
 * Forwards IJent's stderr to the shared library logger, using the strategy's label and
 * mediatorLog, and feeds the shared recent-lines flow.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import java.io.InputStream
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun ijentStderrLogger(
  stderr: InputStream,
  strategy: GatewayIjentDeployingStrategy,
  lastStderrMessages: MutableSharedFlow<String>,
): Unit = IjentSessionMediatorUtils.ijentProcessStderrLogger(
  stderr = stderr,
  ijentLabel = strategy.ijentLabel,
  lastStderrMessages = lastStderrMessages,
  logger = GatewayIjentDeployingStrategy.mediatorLog,
)
