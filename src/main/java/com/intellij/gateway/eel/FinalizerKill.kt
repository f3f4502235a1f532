/*
 * Asks the IJent process to stop with a non-forced kill, logging at debug level under the
 * strategy's label.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams

internal suspend fun finalizerKill(process: CommandExecutionResultWithRawStreams, strategy: GatewayIjentDeployingStrategy) {
  GatewayIjentDeployingStrategy.mediatorLog.debug { "Killing ${strategy.ijentLabel}" }
  process.kill(forceKill = false)
}
