// Stand-in for the client's message bundle, holding the one message that the plug-in shows.
package com.jetbrains.gateway

object GatewayBundle {
  private val messages = mapOf("modal.progress.title.deploying.ijent.binary" to "Deploying the remote agent")

  fun message(key: String): String = messages.getValue(key)
}
