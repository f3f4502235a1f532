// Stand-in for the host platform's agent deployment over TCP: the strategy that a machine
// implements, and the port that the agent is reached on.
package com.intellij.platform.ijent.tcp

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediator

abstract class IjentIsolatedTcpDeployingStrategy {
  abstract suspend fun deployEnvironment(): IjentSessionMediator

  abstract suspend fun getRemoteBinaryPath(): String

  abstract suspend fun getConnectionStrategy(): IjentConnectionStrategy.Tcp

  abstract fun closeConnection()

  abstract suspend fun getTargetPlatform(): EelPlatform
}

/** A local port; 0 lets the system choose one. */
open class TcpDeployInfo(val port: Int) {
  class FixedPort(port: Int) : TcpDeployInfo(port)

  companion object {
    fun localFixedPort(port: Int): FixedPort = FixedPort(port)

    fun localRandom(): TcpDeployInfo = TcpDeployInfo(0)
  }
}
