/*
 * Names an SSH-backed TCP Eel by config id, and roots its paths at "/tcp-ssh-<id>".
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewaySshEelConsts
import com.intellij.platform.eel.tcp.TcpEelDescriptor

internal class GatewaySshEelDescriptor(val sshConfigId: String) : TcpEelDescriptor() {
  override val rootPathString: String = GatewaySshEelConsts.PREFIX + sshConfigId
  override val name: String = "Ssh Eel (id=$sshConfigId)"
}
