/*
 * Turns a remote project chosen over SSH into a local path that the Eel layer routes to that host.
 * The SSH config is read from the panel context's parameters, and its id is mapped to an internal
 * machine name. The machine must already be registered with the resolver.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.light.GatewaySshIjentDeployer
import java.nio.file.Path
import kotlin.io.path.Path

internal class GatewaySshIjentDeployerImpl : GatewaySshIjentDeployer {

  companion object {
    private val LOG = logger<GatewaySshIjentDeployerImpl>()
  }

  override suspend fun deploy(context: SshMultistagePanelContext): Path? {
    val parameters = context.toParameters()
    val config = SshMultistagePanelContext.sshConfigFromParameters(parameters)
                 ?: error("Cannot find SSH config")
    // A missing config or machine throws, while a missing project path returns null, but only
    // after both lookups succeed.
    LOG.info("Deploying environment using SSH config: $config")
    val eelMachine = EelMachineResolver.getEelMachineByInternalName(GatewaySshEelConsts.internalName(config.id)) as? TcpEelMachine
                     ?: error("Cannot find EelMachine")
    // "/tcp-" plus the internal name gives "/tcp-ssh-<id>", the prefix the SSH path parser
    // accepts; for id "abc" the project path is joined under "/tcp-ssh-abc".
    return Path("/tcp-${eelMachine.internalName}", context.remoteProjectPath ?: return null)
  }
}
