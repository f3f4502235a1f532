/*
 * Builds the IJent gRPC command line with a randomly chosen desired port, then runs it over SSH
 * without a PTY or login shell, passing each argument as plain text and binding the command to the
 * given lifetime.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.getIjentGrpcArgv
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.rd.util.lifetime.Lifetime

internal suspend fun launchIjentProcess(
  executor: SshCommandExecutor,
  lifetime: Lifetime,
  remoteIjentPath: String,
): CommandExecutionResultWithRawStreams {
  val desiredPort = TcpDeployInfo.localRandom()
  val argv = getIjentGrpcArgv(remoteIjentPath, true, desiredPort = desiredPort)

  return executor.executeCommand(
    lifetime,
    *argv.map(ShellArgument::PlainText).toTypedArray(),
    usePty = false,
    loginShell = false,
  )
}
