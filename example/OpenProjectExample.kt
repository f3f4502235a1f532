// The host's part: opens the remote project given as the argument on the SSH host of SSHD_HOST,
// SSHD_PORT, SSHD_USER and SSHD_KEY, deploys the agent there and ends its session.
package example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.eel.tcp.TcpEelPathParser
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.light.GatewaySshIjentDeployer
import java.net.Socket
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * runBlocking holds the main thread until every step, the awaited shutdown included, has finished;
 * the early return leaves only this block.
 */
fun main(args: Array<String>): Unit = runBlocking {
  val application = ApplicationManager.getApplication()
  // Each of the four variables must be set. A missing one stops the run with an
  // IllegalStateException naming it, before any config is registered.
  val env = { name: String -> System.getenv(name) ?: error("$name is not set: run this under stubs/local-sshd") }
  val config = SshConfig("example", env("SSHD_HOST"), env("SSHD_PORT").toInt(), env("SSHD_USER"), env("SSHD_KEY"))
  // The config is registered before deploying because the deployer finds it again by its id,
  // "example". An unknown id makes deploy fail.
  SshConfigManager.getInstance(null).configs += config

  val deployer = application.getExtensions(GatewaySshIjentDeployer::class.java).single()
  // With no argument, the panel context has no project path, and the deployer then gives null.
  val projectPath = deployer.deploy(SshMultistagePanelContext(config, args.firstOrNull()))
  if (projectPath == null) {
    println("The SSH panel gave no project")
    return@runBlocking
  }
  println("Project path from the SSH panel: $projectPath")

  val parser = application.getExtensions(TcpEelPathParser::class.java).single()
  // For the argument /home/p, the path is /tcp-ssh-example/home/p. The parser takes the id
  // ssh-example from it and builds the descriptor with root /tcp-ssh-example. Either !! throws if
  // the path has no such id.
  val descriptor = parser.toDescriptor(parser.extractInternalMachineId(projectPath.toString())!!)!!
  // Resolvers are asked in turn. firstNotNullOf throws if none knows the descriptor, and the cast
  // throws for a machine that is not a TCP one.
  val machine = application.getExtensions(EelMachineResolver::class.java).firstNotNullOf { it.resolveEelMachine(descriptor) } as TcpEelMachine
  println("Machine: ${machine.internalName}, root ${descriptor.rootPathString}")

  val strategy = machine.createStrategy()
  val mediator = strategy.deployEnvironment()
  println("Platform: ${strategy.getTargetPlatform()}")
  println("Remote binary: ${strategy.getRemoteBinaryPath()}")
  val port = strategy.getConnectionStrategy().deployInfo.port
  Socket("127.0.0.1", port).use { println("The agent answers on local port $port: ${it.getInputStream().bufferedReader().readLine()}") }

  // Cancelling the session scope ends the agent. Awaiting exitPromise then waits until its process
  // has ended, before the connection is closed.
  mediator.scope.cancel()
  mediator.exitPromise.await()
  println("The session is closed and the agent has ended")
  strategy.closeConnection()
  // The stub loader made the plug-in's scopes children of this one, so this cancel ends them as
  // well.
  application.coroutineScope.cancel()
  println("The application is shut down")
}
