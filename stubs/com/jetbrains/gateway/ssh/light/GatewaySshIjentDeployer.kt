// Stand-in for the client's extension point that opens a project from the SSH panel.
package com.jetbrains.gateway.ssh.light

import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import java.nio.file.Path

interface GatewaySshIjentDeployer {
  /** The path of the project that [context] names, or null when it names none. */
  suspend fun deploy(context: SshMultistagePanelContext): Path?
}
