// Stand-in for the host platform's agent (IJent) helpers: the local agent binary, its command
// line, and coroutine names.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.nio.file.Path
import kotlin.io.path.Path
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

class IjentExecFileProvider private constructor() {
  /** The agent stand-in stubs/ijent, or the file that the system property `ijent.binary` names. */
  fun getIjentBinary(targetPlatform: EelPlatform): Path = Path(System.getProperty("ijent.binary", "stubs/ijent"))

  companion object {
    fun getInstance(): IjentExecFileProvider = IjentExecFileProvider()
  }
}

/** The agent's command line: it listens on the port of [desiredPort], 0 for any free one. */
fun getIjentGrpcArgv(remotePathToIjent: String, selfDeleteOnExit: Boolean, desiredPort: TcpDeployInfo): List<String> =
  listOfNotNull(remotePathToIjent, "--port", desiredPort.port.toString(), "--self-delete-on-exit".takeIf { selfDeleteOnExit })

fun coroutineNameAppended(scope: CoroutineScope, name: String): CoroutineName =
  CoroutineName(listOfNotNull(scope.coroutineContext[CoroutineName]?.name, name).joinToString(" > "))
