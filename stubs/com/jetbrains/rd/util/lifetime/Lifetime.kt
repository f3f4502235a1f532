// Stand-in for rd's Lifetime: ends once, running the actions registered on it, the latest first.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var terminated = false

  /** Runs [action] when this lifetime ends, or at once if it has ended. */
  fun onTermination(action: () -> Unit) {
    val ended = synchronized(this) { terminated.also { if (!it) actions += action } }
    if (ended) action()
  }

  fun terminate() {
    val toRun = synchronized(this) { if (terminated) emptyList() else actions.toList().also { terminated = true } }
    toRun.asReversed().forEach { runCatching(it) }
  }
}
