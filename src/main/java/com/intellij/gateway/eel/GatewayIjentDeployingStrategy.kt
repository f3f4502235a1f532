package com.intellij.gateway.eel

import com.intellij.platform.eel.EelPlatform
import com.jetbrains.gateway.ssh.DeployTargetOS

private fun DeployTargetOS.toEel() : EelPlatform {
  val eelArch = when (osArch) {
    DeployTargetOS.OSArch.X86_64 -> EelPlatform.Arch.X86_64
    DeployTargetOS.OSArch.ARM_64 -> EelPlatform.Arch.ARM_64
    // An unknown architecture is kept as Unknown rather than rejected.
    DeployTargetOS.OSArch.UNKNOWN -> EelPlatform.Arch.Unknown
  }

  return when (osKind) {
    // A platform cannot be built without a known OS kind, so this fails instead.
    DeployTargetOS.OSKind.Unknown -> error("Unknown OS")
    DeployTargetOS.OSKind.Windows -> EelPlatform.Windows(eelArch)
    DeployTargetOS.OSKind.Linux -> EelPlatform.Linux(eelArch)
    DeployTargetOS.OSKind.MacOs -> EelPlatform.Darwin(eelArch)
  }
}
