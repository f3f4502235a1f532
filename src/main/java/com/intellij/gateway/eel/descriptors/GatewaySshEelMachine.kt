/*
 * Ties one SSH config to a TCP Eel machine, named "ssh-<id>" to match the resolver's cache key. It
 * hands that config and its own scope to the deploying strategy.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewayIjentDeployingStrategy
import com.intellij.gateway.eel.GatewaySshEelConsts
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy
import com.intellij.ssh.config.unified.SshConfig
import kotlinx.coroutines.CoroutineScope

internal class GatewaySshEelMachine(private val config: SshConfig, private val coroutineScope: CoroutineScope) :
  TcpEelMachine(GatewaySshEelConsts.internalName(config.id)) {
  val sshConfigId: String
    get() = config.id

  /**
   * Each call builds a new strategy from the same config and scope.
   */
  override fun createStrategy(): IjentIsolatedTcpDeployingStrategy {
    return GatewayIjentDeployingStrategy(coroutineScope, config)
  }
}
