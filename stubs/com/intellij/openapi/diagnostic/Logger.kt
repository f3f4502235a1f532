// Stand-in for the host platform's logger: writes to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(Level.FINE)

  fun info(message: String) = delegate.info(message)

  fun warn(message: String) = delegate.warning(message)

  fun debug(message: String) = delegate.fine(message)
}

/**
 * Named by the bare class name; the platform prefixes '#'.
 */
inline fun <reified T : Any> logger(): Logger = Logger(java.util.logging.Logger.getLogger(T::class.java.name))

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}
