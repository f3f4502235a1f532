/*
 * Waits for exit in one-second slices and returns the exit code once done; between slices,
 * cancellation of the given scope throws CancellationException.
 */
package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CommandExecutionResultWithRawStreams.awaitExitCode(scope: CoroutineScope): Int {
  while (true) {
    val done = this.await(1.toDuration(DurationUnit.SECONDS).toJavaDuration())
    if (done) {
      return this.exitCode!!
    }
    scope.ensureActive()
  }
}
