package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration

/**
 * Waits up to five seconds for the process to finish and kills it forcibly if it is still alive.
 * A failure of the wait is rethrown after the kill.
 */
internal suspend fun finalizerAwaitAndKill(process: CommandExecutionResultWithRawStreams, strategy: GatewayIjentDeployingStrategy) {
  // The wait failure is captured rather than thrown so the kill below still runs.
  val ex = runCatching {
    process.await(5.toDuration(DurationUnit.SECONDS).toJavaDuration())
  }

  // Checked even after a successful wait, because the wait may have timed out.
  if (process.isAlive) {
    GatewayIjentDeployingStrategy.mediatorLog.warn("The process ${strategy.ijentLabel} is still alive, it will be killed")
    process.kill(forceKill = true)
  }

  // Rethrown only after the process has been dealt with.
  ex.getOrThrow()
}
