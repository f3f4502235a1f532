/*
 * Runs the whole deployment against a live SSH server. It registers a config from the environment,
 * asks the plug-in's deployer for the project path, resolves the machine by its internal name and
 * deploys the agent through that machine's strategy. Then it checks the target platform and binary
 * path, reads the agent's first line on the local port of the connection strategy, and ends the
 * session. It also checks that the agent's stderr reached the log under the
 * IjentTcpSessionMediator name. Last, a new strategy that is closed at once must fail its platform
 * query with a CancellationException.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.ijent.spi.IjentTcpSessionMediator
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.light.GatewaySshIjentDeployer
import java.net.Socket
import java.nio.file.Files
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.io.path.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

/** Deployment of the agent and its session, against the SSH server of stubs/local-sshd, through the plug-in as the loader creates it. */
class GatewayIjentDeployingStrategyTest {
  @Test
  fun `deploys the agent over SSH, connects to it, and ends it with its session`() = runBlocking {
    // fail throws, so a missing variable fails the test with its name instead of yielding null.
    val env = { name: String -> System.getenv(name) ?: fail("$name is not set: run the tests under stubs/local-sshd") }
    val config = SshConfig("local", env("SSHD_HOST"), env("SSHD_PORT").toInt(), env("SSHD_USER"), env("SSHD_KEY"))
    SshConfigManager.getInstance(null).configs += config
    val logged = mutableListOf<String>()
    // The handler collects messages logged under IjentTcpSessionMediator's class name. Both
    // publish and the final check lock on logged, because records may arrive on threads other than
    // the test's.
    Logger.getLogger(IjentTcpSessionMediator::class.java.name).addHandler(object : Handler() {
      override fun publish(record: LogRecord) = synchronized(logged) { logged += record.message }
      override fun flush() {}
      override fun close() {}
    })

    val projectPath = ApplicationManager.getApplication().getExtensions(GatewaySshIjentDeployer::class.java).single()
      .deploy(SshMultistagePanelContext(config, "/home/project"))
    // Config id local gives machine ssh-local; its root /tcp-ssh-local is put before the panel's
    // /home/project.
    assertEquals(Path("/tcp-ssh-local/home/project"), projectPath)
    val machine = EelMachineResolver.getEelMachineByInternalName("ssh-local") as TcpEelMachine
    val strategy = machine.createStrategy()
    // Deployment and shutdown are bounded by 60 seconds, so a step that hangs fails the test
    // instead of blocking it.
    withTimeout(60.seconds) {
      val mediator = strategy.deployEnvironment()
      // The remote architecture is expected to match this JVM's os.arch: aarch64 gives ARM_64, and
      // anything else gives X86_64.
      val arch = if (System.getProperty("os.arch") == "aarch64") EelPlatform.Arch.ARM_64 else EelPlatform.Arch.X86_64
      assertEquals(EelPlatform.Linux(arch), strategy.getTargetPlatform())
      val remotePath = strategy.getRemoteBinaryPath()
      // The path must be /tmp/ijent/, then 36 hex digits and dashes (a UUID's length), then ijent.
      assertTrue(remotePath.matches(Regex("/tmp/ijent/[0-9a-f-]{36}/ijent")), remotePath)
      // This check uses the local file system, so it passes only where the SSH server sees the
      // same files.
      assertTrue(Files.isExecutable(Path(remotePath)), "$remotePath is not executable")
      Socket("127.0.0.1", strategy.getConnectionStrategy().deployInfo.port).use {
        assertTrue(it.getInputStream().bufferedReader().readLine().startsWith("agent stand-in on port"))
      }

      mediator.scope.cancel()
      mediator.exitPromise.await()
      // The log is checked only after the exit promise has completed, once the agent process has
      // ended.
      assertTrue(synchronized(logged) { logged.any { "stderr: agent stand-in listening" in it } }, "stderr not logged: $logged")
    }

    // This is a fresh strategy from the same machine, closed before any use. runCatching captures
    // what its platform query throws, which must be a CancellationException.
    val closed = machine.createStrategy().apply { closeConnection() }
    assertTrue(runCatching { closed.getTargetPlatform() }.exceptionOrNull() is CancellationException)
  }
}
