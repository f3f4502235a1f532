// Stand-in for the client's SSH connection API: the target's OS, the SSH panel's context, and
// port forwarding through jsch.
package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.rd.util.lifetime.Lifetime

data class DeployTargetOS(val osKind: OSKind, val osArch: OSArch) {
  enum class OSKind { Windows, Linux, MacOs, Unknown }

  enum class OSArch { X86_64, ARM_64, UNKNOWN }
}

/** What the SSH panel gathered: the SSH config and the project's path on that host. */
class SshMultistagePanelContext(val sshConfig: SshConfig?, val remoteProjectPath: String?) {
  fun toParameters(): Map<String, String> = listOfNotNull(sshConfig?.let { SSH_CONFIG_ID to it.id }).toMap()

  companion object {
    private const val SSH_CONFIG_ID = "sshConfigId"

    fun sshConfigFromParameters(parameters: Map<String, String>): SshConfig? =
      parameters[SSH_CONFIG_ID]?.let { SshConfigManager.getInstance(null).findConfigById(it) }
  }
}

/**
 * Forwards [localPort] on this machine (0: any free one) to [remotePort] on the host's loopback,
 * until [lifetime] ends. Returns the local port.
 */
fun RemoteCredentials.forwardPort(lifetime: Lifetime, remotePort: Int, localPort: Int): Int {
  val session = openSession()
  lifetime.onTermination(session::disconnect)
  return session.setPortForwardingL("127.0.0.1", localPort, "127.0.0.1", remotePort)
}
