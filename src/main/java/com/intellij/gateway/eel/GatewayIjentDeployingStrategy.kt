/*
 * Deploys IJent to a remote host over SSH and exposes it through a locally forwarded TCP port.
 * Credentials, the SSH executor and the remote platform start resolving in connectionScope as soon
 * as the strategy is built. deployEnvironment then picks the local binary for that platform,
 * uploads it to a fresh remote folder, starts it and returns a mediator. Three one-shot deferreds
 * link the phases: remotePath is completed after the upload, forwardedConnectionSpec after the
 * port IJent writes to stdout has been forwarded, and exitPromise when the exit awaiter ends.
 * getRemoteBinaryPath and getConnectionStrategy suspend on these, so they return only once
 * deployEnvironment has reached that point.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.rd.createLifetime
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.coroutineNameAppended
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediator
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import com.intellij.platform.ijent.spi.IjentTcpSessionMediator
import com.intellij.platform.ijent.spi.IjentThreadPool
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.asDisposable
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.HostCommandExecutor
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.getFullStdoutLines
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.gateway.ssh.deploy.impl.SshSftpFileAccessor
import com.jetbrains.gateway.ssh.forwardPort
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.DataInputStream
import java.io.InputStream
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A strategy for deploying IJent in case of [sshConfig].
 *
 * The IJent binary is uploaded via the SSH-connection, launched on the remote machine,
 * and the port it reports is forwarded to the local machine.
 */
class GatewayIjentDeployingStrategy(
  private val parentScope: CoroutineScope,
  private val sshConfig: SshConfig,
) : IjentIsolatedTcpDeployingStrategy() {

  /**
   * Holds the setup jobs below; closeConnection cancels this scope, which also cancels any of them
   * still running.
   */
  private val connectionScope = parentScope.childScope("Tcp Ijent Connection flow to ${sshConfig.host}")
  private val credentials: Deferred<RemoteCredentials> = connectionScope.async(Dispatchers.IO) { sshConfig.copyToCredentials() }
  internal val executor: Deferred<SshCommandExecutor> = connectionScope.async { SshCommandExecutor(credentials.await()) }
  /**
   * toEel throws for an unknown OS kind, so this deferred and every later getTargetPlatform call
   * then fail.
   */
  private val targetPlatform: Deferred<EelPlatform> = connectionScope.async {
    withContext(Dispatchers.IO) { fetchTargetPlatform(this@GatewayIjentDeployingStrategy) }.os.toEel()
  }

  internal val ijentLabel: String = "TCP ${sshConfig.host}"

  /**
   * Completed only after the port forward succeeds; getConnectionStrategy waits on it.
   */
  private val forwardedConnectionSpec = CompletableDeferred<TcpDeployInfo.FixedPort>()
  private val remotePath = CompletableDeferred<String>()
  /**
   * Completed when the exit awaiter job ends, whatever the outcome, and handed to the mediator.
   */
  private val exitPromise = CompletableDeferred<Unit>()

  /**
   * The platform comes first because both the local binary and the shape of the remote path depend
   * on it.
   */
  override suspend fun deployEnvironment(): IjentSessionMediator {
    val targetPlatform = getTargetPlatform()
    val ijentBinaryPath: Path = getIjentBinary(targetPlatform)
    val ijentRemotePathToBinary: String = deployIjentToRemoteMachine(
      fileAccessor = SshSftpFileAccessor(executor.await()),
      ijentBinaryPath = ijentBinaryPath,
      targetPlatform = targetPlatform,
    )
    remotePath.complete(ijentRemotePathToBinary)
    return launchIjentProcess(ijentRemotePathToBinary)
  }

  override suspend fun getRemoteBinaryPath(): String = remotePath.await()

  private suspend fun launchIjentProcess(remoteIjentPath: String): IjentTcpSessionMediator {
    // getCompleted throws unless the deferred is done; here it is, because
    // deployIjentToRemoteMachine already awaited it during deployEnvironment.
    val executor = executor.getCompleted()
    val ijentProcessScope: CoroutineScope = IjentSessionMediatorUtils.createProcessScope(parentScope, ijentLabel, mediatorLog)
    // Both the SSH command and the port forward are bound to this lifetime, which ends with
    // ijentProcessScope.
    val lifetime: Lifetime = ijentProcessScope.asDisposable().createLifetime()
    val process: CommandExecutionResultWithRawStreams = withContext(Dispatchers.IO) {
      launchIjentProcess(executor, lifetime, remoteIjentPath)
    }

    // Only the replay cache holds lines, since the extra buffer is zero: at most the last 30
    // stderr lines, oldest dropped first, shared between the stderr logger and the exit awaiter.
    val lastStderrMessages = MutableSharedFlow<String>(replay = 30, extraBufferCapacity = 0, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val (stdout, stderr) = process.extractStreams()

    // The helper jobs below are launched in this application-level scope, with names derived from
    // ijentProcessScope.
    val outerCoroutineScope = ApplicationManager.getApplication().serviceAsync<GatewayScopeHolder>().coroutineScope

    outerCoroutineScope.launch(IjentThreadPool.coroutineContext + coroutineNameAppended(ijentProcessScope, "stderr logger")) {
      ijentStderrLogger(stderr, this@GatewayIjentDeployingStrategy, lastStderrMessages)
    }

    val awaiterScope = outerCoroutineScope.launch(IjentThreadPool.coroutineContext + coroutineNameAppended(ijentProcessScope, "exit awaiter")) {
      IjentSessionMediatorUtils.ijentProcessExitAwaiter(ijentLabel, lastStderrMessages, mediatorLog) {
        // awaitExitCode checks this job's own scope between one-second waits, so cancelling the
        // awaiter ends the polling.
        process.awaitExitCode(this)
      }
    }

    val finalizerScope = outerCoroutineScope.launch(IjentThreadPool.coroutineContext + coroutineNameAppended(ijentProcessScope, "finalizer")) {
      IjentSessionMediatorUtils.ijentProcessFinalizer(ijentLabel) {
        outerCoroutineScope.finalizerJob(process)
      }
    }

    // Runs once the awaiter ends for any reason: it completes exitPromise and cancels the
    // finalizer job, wrapping the awaiter's error as the cause if there was one.
    awaiterScope.invokeOnCompletion { err ->
      exitPromise.complete(Unit)
      finalizerScope.cancel(if (err != null) CancellationException(err.message, err) else null)
    }

    // readPort waits on stdout until IJent has written its port, so the connection spec can only
    // be completed after this returns.
    val forwardedPort = forwardRemotePort(lifetime, stdout)
    forwardedConnectionSpec.complete(TcpDeployInfo.localFixedPort(forwardedPort))

    return IjentTcpSessionMediator(ijentProcessScope, exitPromise)
  }

  /**
   * Nothing is started if the process has already exited; otherwise a graceful kill and a bounded
   * wait that ends in a forced kill run concurrently in the receiver scope.
   */
  private fun CoroutineScope.finalizerJob(process: CommandExecutionResultWithRawStreams) {
    if (process.isAlive) {
      launch(Dispatchers.IO + CoroutineName("$ijentLabel destruction")) {
        finalizerKill(process, this@GatewayIjentDeployingStrategy)
      }
      launch(Dispatchers.IO) {
        finalizerAwaitAndKill(process, this@GatewayIjentDeployingStrategy)
      }
    }
  }

  private suspend fun deployIjentToRemoteMachine(
    fileAccessor: HostFileAccessor,
    ijentBinaryPath: Path,
    targetPlatform: EelPlatform,
  ): String {
    val executor = executor.await()
    // Shows a cancellable background progress for the current or default project while the upload
    // runs on the IO dispatcher.
    return withBackgroundProgress(ProjectUtil.currentOrDefaultProject(null),
                                  GatewayBundle.message("modal.progress.title.deploying.ijent.binary"),
                                  TaskCancellation.cancellable()) {
      withContext(Dispatchers.IO) {
        uploadIjentBinary(localIjentExecutable = ijentBinaryPath, targetPlatform = targetPlatform, fileAccessor = fileAccessor, hostCommandExecutor = executor)
      }
    }
  }

  /**
   * Uploads the local binary to a fresh remote path, creating its folders, and makes it executable
   * on a target that is not Windows.
   */
  private suspend fun uploadIjentBinary(
    localIjentExecutable: Path,
    targetPlatform: EelPlatform,
    fileAccessor: HostFileAccessor,
    hostCommandExecutor: HostCommandExecutor,
  ): String {
    val remotePath = produceRemotePathToIjent(targetPlatform)
    // Creates the parent folder first, for example "/tmp/ijent/<id>" for "/tmp/ijent/<id>/ijent".
    fileAccessor.createDirectories(remotePath.substringBeforeLast('/'))
    fileAccessor.uploadFile(localIjentExecutable, remotePath)
    // Only non-Windows targets need the execute bit; chmod is given ten seconds.
    if (targetPlatform !is EelPlatform.Windows) {
      hostCommandExecutor.executeAndWait(
        arrayOf<ShellArgument>(ShellArgument.PlainText("chmod"), ShellArgument.PlainText("+x"), ShellArgument.PlainText(remotePath)),
        Duration.ofSeconds(10),
        false,
        false,
      )
    }
    return remotePath
  }

  private suspend fun produceRemotePathToIjent(platform: EelPlatform): String {
    // A new random UUID on each call keeps repeated deploys from sharing a folder.
    val id = UUID.randomUUID().toString()
    return when (platform) {
      is EelPlatform.Windows -> "${getWinTempDir()}/ijent/$id/ijent.exe"
      else -> "/tmp/ijent/$id/ijent"
    }
  }

  /**
   * Only Windows targets reach this; the remote PowerShell command gets two seconds.
   */
  private suspend fun getWinTempDir(): String {
    // The output of New-TemporaryFile contains a "Directory:" line with the temp directory.
    val terminalOutput = executor.await().executeAndWait(
      arrayOf<ShellArgument>(
        ShellArgument.PlainText("powershell.exe"),
        ShellArgument.PlainText("-NoProfile"),
        ShellArgument.PlainText("-Command"),
        ShellArgument.PlainText("New-TemporaryFile"),
      ),
      Duration.ofSeconds(2),
      true,
      false,
    )
    // Takes the first stdout line that, after leading spaces, starts with "Directory:".
    val tempDirLine = terminalOutput.getFullStdoutLines().firstOrNull { it.trimStart().startsWith("Directory:") }
    // For example "    Directory: C:\Temp" becomes "C:/Temp"; if no such line exists, an
    // IllegalStateException is thrown.
    return tempDirLine?.substringAfter("Directory:")?.trim()?.replace("\\","/")
           ?: error("Temp directory not found")
  }

  private suspend fun forwardRemotePort(lifetime: Lifetime, stdout: InputStream): Int {
    // If stdout ends before two bytes arrive, DataInputStream throws EOFException and deployment
    // fails.
    val remotePort = stdout.readPort()
    // The port returned by forwardPort is the one local clients connect to.
    return credentials.await().forwardPort(lifetime, remotePort, 0)
  }

  /**
   * Reads two bytes as a big-endian unsigned value from 0 to 65535; for example, bytes 0x1F 0x90
   * give 8080.
   */
  private fun InputStream.readPort(): Int = DataInputStream(this).readUnsignedShort()

  private suspend fun getIjentBinary(targetPlatform: EelPlatform): Path =
    IjentExecFileProvider.getInstance().getIjentBinary(targetPlatform)

  override suspend fun getConnectionStrategy(): IjentConnectionStrategy.Tcp {
    // Suspends until launchIjentProcess has finished forwarding the port.
    val port = forwardedConnectionSpec.await()
    return IjentConnectionStrategy.Tcp(port)
  }

  override fun closeConnection() {
    connectionScope.cancel("Cancelled due to an exception")
  }

  override suspend fun getTargetPlatform(): EelPlatform = targetPlatform.await()

  companion object {
    private val LOG: Logger = logger<GatewayIjentDeployingStrategy>()
    // The helper files share this logger, which logs under the IjentTcpSessionMediator category.
    internal val mediatorLog: Logger = logger<IjentTcpSessionMediator>()
  }
}


/**
 * Maps the detected OS and architecture onto EelPlatform; the architecture mapping covers every
 * listed value.
 */
private fun DeployTargetOS.toEel() : EelPlatform {
  val eelArch = when (osArch) {
    DeployTargetOS.OSArch.X86_64 -> EelPlatform.Arch.X86_64
    DeployTargetOS.OSArch.ARM_64 -> EelPlatform.Arch.ARM_64
    DeployTargetOS.OSArch.UNKNOWN -> EelPlatform.Arch.Unknown
  }

  return when (osKind) {
    // Throwing here makes the targetPlatform deferred fail instead of deploying with a guessed
    // platform.
    DeployTargetOS.OSKind.Unknown -> error("Unknown OS")
    DeployTargetOS.OSKind.Windows -> EelPlatform.Windows(eelArch)
    DeployTargetOS.OSKind.Linux -> EelPlatform.Linux(eelArch)
    DeployTargetOS.OSKind.MacOs -> EelPlatform.Darwin(eelArch)
  }
}
