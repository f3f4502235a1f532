// Stand-in for the host platform's SSH configurations: the configs that the user set up, by id.
package com.intellij.ssh.config.unified

import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import java.util.concurrent.CopyOnWriteArrayList

data class SshConfig(val id: String, val host: String, val port: Int, val username: String, val keyPath: String) {
  fun copyToCredentials(): RemoteCredentials = RemoteCredentials(host, port, username, keyPath)
}

class SshConfigManager private constructor() {
  /** The configs that the user set up. */
  val configs: MutableList<SshConfig> = CopyOnWriteArrayList()

  fun findConfigById(id: String): SshConfig? = configs.firstOrNull { it.id == id }

  companion object {
    private val instance = SshConfigManager()

    fun getInstance(project: Project?): SshConfigManager = instance
  }
}
