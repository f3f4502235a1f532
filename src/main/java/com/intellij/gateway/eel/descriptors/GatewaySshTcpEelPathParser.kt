/*
 * Recognises "/tcp-ssh-" paths, pulls the machine name out of them, and maps that name back to a
 * descriptor.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewaySshEelConsts
import com.intellij.platform.eel.tcp.TcpEelPathParser

internal class GatewaySshTcpEelPathParser : TcpEelPathParser {
  override fun isPathCompatible(path: String): Boolean = path.startsWith(GatewaySshEelConsts.PREFIX)

  override fun extractInternalMachineId(path: String): String? =
    if (isPathCompatible(path))
      /**
       * "/tcp-ssh-abc/home/p" gives "ssh-abc".
       */
      path.substringAfter("/tcp-").substringBefore("/")
    else null

  /**
   * "ssh-abc" gives a descriptor with id "abc"; other names give null.
   */
  override fun toDescriptor(internalName: String): GatewaySshEelDescriptor? =
    GatewaySshEelConsts.extractSshConfigId(internalName)
      ?.let(::GatewaySshEelDescriptor)
}
