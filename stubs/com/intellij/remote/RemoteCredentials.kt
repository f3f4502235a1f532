// Stand-in for the host platform's remote credentials: where and as whom to log in over SSH, with
// a private key file. Sessions are opened through jsch; host keys are not checked.
package com.intellij.remote

import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session

class RemoteCredentials(val host: String, val port: Int, val userName: String, val privateKeyFile: String) {
  /** Opens a new SSH session with these credentials. */
  fun openSession(): Session {
    val jsch = JSch()
    jsch.addIdentity(privateKeyFile)
    return jsch.getSession(userName, host, port).apply {
      setConfig("StrictHostKeyChecking", "no")
      setDaemonThread(true)
      connect(10_000)
    }
  }
}
