// Stand-in for the host platform's agent (IJent) session SPI: the mediator of a running agent,
// how to connect to it, and the watchers of its process.
package com.intellij.platform.ijent.spi

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.intellij.platform.util.coroutines.childScope
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

sealed interface IjentConnectionStrategy {
  data class Tcp(val deployInfo: TcpDeployInfo.FixedPort) : IjentConnectionStrategy
}

/** A running agent: [scope] is its session, [exitPromise] completes when its process has ended. */
open class IjentSessionMediator(val scope: CoroutineScope, val exitPromise: Deferred<Unit>)

class IjentTcpSessionMediator(scope: CoroutineScope, exitPromise: Deferred<Unit>) : IjentSessionMediator(scope, exitPromise)

object IjentThreadPool {
  val coroutineContext: CoroutineContext = Dispatchers.IO
}

object IjentSessionMediatorUtils {
  fun createProcessScope(parentScope: CoroutineScope, ijentLabel: String, log: Logger): CoroutineScope =
    parentScope.childScope("$ijentLabel process").also {
      it.coroutineContext.job.invokeOnCompletion { log.debug { "The scope of $ijentLabel has ended" } }
    }

  /** Logs each stderr line and emits it into [lastStderrMessages], until stderr closes. */
  suspend fun ijentProcessStderrLogger(stderr: InputStream, ijentLabel: String, lastStderrMessages: MutableSharedFlow<String>, logger: Logger) {
    stderr.bufferedReader().useLines { lines ->
      lines.forEach { line ->
        logger.info("$ijentLabel stderr: $line")
        lastStderrMessages.emit(line)
      }
    }
  }

  /** Awaits the exit code and logs it, with the last stderr lines when it is not 0. */
  suspend fun ijentProcessExitAwaiter(ijentLabel: String, lastStderrMessages: MutableSharedFlow<String>, log: Logger, awaitExit: suspend () -> Int) {
    val exitCode = awaitExit()
    if (exitCode == 0) log.info("$ijentLabel exited with code 0")
    else log.warn("$ijentLabel exited with code $exitCode; last stderr lines:\n" + lastStderrMessages.replayCache.joinToString("\n"))
  }

  /** Waits until cancelled, then runs [finalizer]. */
  suspend fun ijentProcessFinalizer(ijentLabel: String, finalizer: suspend () -> Unit) {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable + CoroutineName("$ijentLabel finalizer")) { finalizer() }
    }
  }
}
