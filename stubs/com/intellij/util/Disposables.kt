// Stand-in for the host platform's coroutine helpers: a scope seen as a Disposable.
package com.intellij.util

import com.intellij.openapi.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Disposed when this scope ends. */
fun CoroutineScope.asDisposable(): Disposable = Disposable { action -> coroutineContext.job.invokeOnCompletion { action() } }
