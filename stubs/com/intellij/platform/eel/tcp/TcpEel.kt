// Stand-in for the host platform's eel over TCP: machines reached by a deployed agent, their
// descriptors, and the parser of the paths that name them.
package com.intellij.platform.eel.tcp

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy

abstract class TcpEelDescriptor : EelDescriptor {
  abstract val rootPathString: String
  abstract val name: String
}

abstract class TcpEelMachine(val internalName: String) : EelMachine {
  abstract fun createStrategy(): IjentIsolatedTcpDeployingStrategy
}

interface TcpEelPathParser {
  fun isPathCompatible(path: String): Boolean

  fun extractInternalMachineId(path: String): String?

  fun toDescriptor(internalName: String): TcpEelDescriptor?
}
