// Stand-in for the client's remote command API: shell arguments, command executors and the
// commands they run (over jsch's exec channels), file access, and the remote shell's OS.
package com.jetbrains.gateway.ssh.deploy

import com.jcraft.jsch.ChannelExec
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.InputStream
import java.nio.file.Path
import java.time.Duration

sealed interface ShellArgument {
  /** The argument as a POSIX shell reads it. */
  val shellText: String

  /** Text taken as it is: quoted for the shell only where needed. */
  class PlainText(text: String) : ShellArgument {
    override val shellText: String =
      if (text.isNotEmpty() && text.all { it.isLetterOrDigit() || it in "_@%+=:,./-" }) text
      else "'" + text.replace("'", "'\\''") + "'"
  }
}

interface HostCommandExecutor {
  /** Starts the command; it is closed when [lifetime] ends. */
  fun executeCommand(lifetime: Lifetime, vararg args: ShellArgument, usePty: Boolean, loginShell: Boolean): CommandExecutionResultWithRawStreams
}

/** A command started on an exec channel. */
class CommandExecutionResultWithRawStreams(private val channel: ChannelExec, private val stdout: InputStream, private val stderr: InputStream) {
  val isAlive: Boolean
    get() = !channel.isClosed

  /** Null while the command runs; -1 once it has ended with no status, as by a signal. */
  val exitCode: Int?
    get() = if (channel.isClosed) channel.exitStatus else null

  /** (stdout, stderr) */
  fun extractStreams(): Pair<InputStream, InputStream> = stdout to stderr

  /** Waits up to [timeout]; true once the command has ended. */
  fun await(timeout: Duration): Boolean {
    val deadline = System.nanoTime() + timeout.toNanos()
    while (isAlive && System.nanoTime() < deadline) Thread.sleep(20)
    return !isAlive
  }

  fun kill(forceKill: Boolean) {
    runCatching { channel.sendSignal(if (forceKill) "KILL" else "TERM") }
    channel.disconnect()
  }
}

class ProcessOutput(val stdout: String)

fun ProcessOutput.getFullStdoutLines(): List<String> = stdout.lines()

/** Runs the command, waits up to [timeout] for it to end, then closes it and returns its output. */
fun HostCommandExecutor.executeAndWait(args: Array<ShellArgument>, timeout: Duration, usePty: Boolean, loginShell: Boolean): ProcessOutput {
  val lifetime = Lifetime()
  val process = try {
    executeCommand(lifetime, *args, usePty = usePty, loginShell = loginShell).also { it.await(timeout) }
  }
  finally {
    lifetime.terminate()
  }
  return ProcessOutput(process.extractStreams().first.readBytes().decodeToString())
}

interface HostFileAccessor {
  fun createDirectories(remotePath: String)

  fun uploadFile(localFile: Path, remotePath: String)
}

class ShellFacade private constructor(val os: DeployTargetOS) {
  companion object {
    /** Reads the OS from `uname -s -m`. */
    fun fromExecutor(executor: HostCommandExecutor): ShellFacade {
      val uname = executor.executeAndWait(arrayOf("uname", "-s", "-m").map(ShellArgument::PlainText).toTypedArray(), Duration.ofSeconds(10), false, false)
      val words = uname.getFullStdoutLines().first().split(" ")
      val osKind = when {
        words[0] == "Linux" -> OSKind.Linux
        words[0] == "Darwin" -> OSKind.MacOs
        "_NT" in words[0] -> OSKind.Windows
        else -> OSKind.Unknown
      }
      val osArch = when (words.getOrNull(1)) {
        "x86_64", "amd64" -> OSArch.X86_64
        "aarch64", "arm64" -> OSArch.ARM_64
        else -> OSArch.UNKNOWN
      }
      return ShellFacade(DeployTargetOS(osKind, osArch))
    }
  }
}
