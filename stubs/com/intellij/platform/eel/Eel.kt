// Stand-in for the host platform's environment API (eel): platforms, descriptors and machines.
package com.intellij.platform.eel

sealed interface EelPlatform {
  enum class Arch { X86_64, ARM_64, Unknown }

  data class Windows(val arch: Arch) : EelPlatform

  data class Linux(val arch: Arch) : EelPlatform

  data class Darwin(val arch: Arch) : EelPlatform
}

/** Names an environment, such as a remote machine, that paths can belong to. */
interface EelDescriptor

/** The machine behind one or more descriptors. */
interface EelMachine
