/*
 * Tests the plug-in's path parser, machine resolver and deployer on config abc, whose key file
 * does not exist. The companion registers that config once, and each test works only from ids,
 * descriptors and paths derived from it. Parsing maps /tcp-ssh-abc/... to the id ssh-abc and root
 * /tcp-ssh-abc. Resolving must hand out one shared machine per config. Deploying puts the
 * machine's root before the panel's path.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.eel.tcp.TcpEelPathParser
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.config.unified.SshConfigManager
import com.jetbrains.gateway.ssh.SshMultistagePanelContext
import com.jetbrains.gateway.ssh.light.GatewaySshIjentDeployer
import kotlin.io.path.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Path parsing, machine lookup and project opening, through the classes that the plug-in loader creates from plugin.xml. */
class GatewaySshEelTest {
  /**
   * Each single() fails creation of the test instance unless plugin.xml registers exactly one
   * implementation of that type.
   */
  private val application = ApplicationManager.getApplication()
  private val parser = application.getExtensions(TcpEelPathParser::class.java).single()
  private val resolver = application.getExtensions(EelMachineResolver::class.java).single()
  private val deployer = application.getExtensions(GatewaySshIjentDeployer::class.java).single()

  @Test
  fun `parser maps an SSH path to the descriptor of its machine`() {
    // From /tcp-ssh-abc/home the parser keeps ssh-abc and drops the rest. The descriptor's root is
    // that id with /tcp- before it.
    val machineId = parser.extractInternalMachineId("/tcp-ssh-abc/home")
    assertEquals("ssh-abc", machineId)
    assertEquals("/tcp-ssh-abc", parser.toDescriptor(machineId!!)!!.rootPathString)
  }

  @Test
  fun `parser gives null for a foreign path and for ssh- with no id`() {
    // A path without the /tcp- prefix has no machine id, and ssh- with an empty id gives no
    // descriptor.
    assertNull(parser.extractInternalMachineId("/home/user"))
    assertNull(parser.toDescriptor("ssh-"))
  }

  @Test
  fun `resolver gives one machine to both lookups of a config`() = runBlocking {
    val machine = resolver.resolveEelMachine(parser.toDescriptor("ssh-abc")!!)
    assertEquals("ssh-abc", (machine as TcpEelMachine).internalName)
    // The lookups by descriptor, by name through this resolver, and by name through all registered
    // resolvers must return the same instance, not equal copies.
    assertSame(machine, resolver.resolveEelMachineByInternalName("ssh-abc"))
    assertSame(machine, EelMachineResolver.getEelMachineByInternalName("ssh-abc"))
  }

  @Test
  fun `resolver gives null for an unknown config or a foreign descriptor`() = runBlocking {
    // The descriptor of an unknown config is still built, so parsing does not check that the
    // config exists. Only resolving it gives null.
    assertNull(resolver.resolveEelMachine(parser.toDescriptor("ssh-unknown")!!))
    assertNull(resolver.resolveEelMachineByInternalName("ssh-unknown"))
    // A descriptor of a kind that is not the plug-in's gives null, not an error.
    assertNull(resolver.resolveEelMachine(object : EelDescriptor {}))
  }

  @Test
  fun `deployer opens the project of the SSH panel under the machine's root`() = runBlocking {
    assertEquals(Path("/tcp-ssh-abc/home/user/project"), deployer.deploy(SshMultistagePanelContext(config, "/home/user/project")))
  }

  @Test
  fun `deployer gives null with no project path and fails with an unknown config`() = runBlocking {
    assertNull(deployer.deploy(SshMultistagePanelContext(config, null)))
    // copy keeps the host and key but changes the id, so the lookup by id fails. The inner
    // runBlocking is needed because assertThrows takes a lambda that cannot suspend.
    val unknown = config.copy(id = "unknown")
    val error = assertThrows<IllegalStateException> { runBlocking { deployer.deploy(SshMultistagePanelContext(unknown, "/home")) } }
    assertEquals("Cannot find SSH config", error.message)
  }

  companion object {
    /**
     * The config is added to the shared SshConfigManager when the class loads, so every test and
     * the deployer can find abc.
     */
    private val config = SshConfig("abc", "127.0.0.1", 22, "user", "/nonexistent/key").also { SshConfigManager.getInstance(null).configs += it }
  }
}
