/*
 * Builds and parses the "ssh-<id>" internal names that tie an SSH config id to an Eel machine.
 */
package com.intellij.gateway.eel

internal object GatewaySshEelConsts {
  const val SCHEME = "ssh"
  const val PREFIX = "/tcp-ssh-"

  fun internalName(sshConfigId: String) = "ssh-$sshConfigId"
  fun extractSshConfigId(internalName: String): String? =
    if (internalName.startsWith("ssh-"))
      /**
       * A bare "ssh-" with no id gives null.
       */
      internalName.substringAfter("ssh-")
        .takeIf { it.isNotEmpty() }
    else null
}
