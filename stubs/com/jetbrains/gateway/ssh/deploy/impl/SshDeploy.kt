// Stand-in for the client's SSH command executor and SFTP file accessor: both work through jsch,
// over one SSH session per executor.
package com.jetbrains.gateway.ssh.deploy.impl

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.Session
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.HostCommandExecutor
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Path

class SshCommandExecutor(private val credentials: RemoteCredentials) : HostCommandExecutor {
  internal val session: Session by lazy { credentials.openSession() }

  override fun executeCommand(lifetime: Lifetime, vararg args: ShellArgument, usePty: Boolean, loginShell: Boolean): CommandExecutionResultWithRawStreams {
    val command = args.joinToString(" ") { it.shellText }
    val channel = session.openChannel("exec") as ChannelExec
    channel.setCommand(if (loginShell) "exec \"\$SHELL\" -l -c " + ShellArgument.PlainText(command).shellText else command)
    channel.setPty(usePty)
    val stdout = channel.inputStream
    val stderr = channel.errStream
    lifetime.onTermination(channel::disconnect)
    channel.connect()
    return CommandExecutionResultWithRawStreams(channel, stdout, stderr)
  }
}

class SshSftpFileAccessor(private val executor: SshCommandExecutor) : HostFileAccessor {
  override fun createDirectories(remotePath: String) = sftp { channel ->
    remotePath.split('/').runningReduce { parent, name -> "$parent/$name" }.filter { it.isNotEmpty() }.forEach {
      if (runCatching { channel.stat(it) }.isFailure) channel.mkdir(it)
    }
  }

  override fun uploadFile(localFile: Path, remotePath: String) = sftp { it.put(localFile.toString(), remotePath) }

  private fun sftp(action: (ChannelSftp) -> Unit) {
    val channel = executor.session.openChannel("sftp") as ChannelSftp
    channel.connect()
    try {
      action(channel)
    }
    finally {
      channel.disconnect()
    }
  }
}
