/*
 * Resolves Eel descriptors and internal names to SSH-backed TCP machines. Both lookup routes read
 * the SSH config by id and share one cache keyed by the internal name, so each config id yields a
 * single machine. If the config is unknown, they return null and cache nothing.
 */
package com.intellij.gateway.eel

import com.intellij.gateway.eel.descriptors.GatewaySshEelDescriptor
import com.intellij.gateway.eel.descriptors.GatewaySshEelMachine
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

internal class GatewayTcpEelMachineResolver(private val coroutineScope: CoroutineScope) : EelMachineResolver {
  /**
   * Keyed by "ssh-<id>". A cached machine keeps the SshConfig object it was first built with.
   */
  private val cache = ConcurrentHashMap<String, GatewaySshEelMachine>()

  override suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): EelMachine? = getResolvedEelMachine(eelDescriptor)

  /**
   * Non-suspending form of the lookup. Descriptors that are not SSH descriptors give null.
   */
  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine? {
    val descriptor = eelDescriptor as? GatewaySshEelDescriptor ?: return null
    val config = SshConfigManager.getInstance(null).findConfigById(descriptor.sshConfigId) ?: return null
    // computeIfAbsent ensures that concurrent callers for the same id get the same machine.
    return cache.computeIfAbsent(GatewaySshEelConsts.internalName(descriptor.sshConfigId)) { createMachine(config) }
  }

  override suspend fun resolveEelMachineByInternalName(internalName: String): EelMachine? {
    val config = GatewaySshEelConsts.extractSshConfigId(internalName)?.let { SshConfigManager.getInstance(null).findConfigById(it) }
                 ?: return null
    // The name is used as the key unchanged, so "ssh-abc" shares its entry with a descriptor whose
    // id is "abc".
    return cache.computeIfAbsent(internalName) { createMachine(config) }
  }

  /**
   * Each machine gets its own child scope of the resolver's scope, named after its config id.
   */
  private fun createMachine(config: SshConfig) =
    GatewaySshEelMachine(config, coroutineScope.childScope("Scope for ${GatewaySshEelMachine::class.simpleName} ${config.id}"))
}
