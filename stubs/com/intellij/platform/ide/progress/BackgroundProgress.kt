// Stand-in for the host IDE's background progress: runs the action, with no progress shown.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class TaskCancellation private constructor() {
  companion object {
    fun cancellable(): TaskCancellation = TaskCancellation()
  }
}

suspend fun <T> withBackgroundProgress(
  project: Project,
  title: String,
  cancellation: TaskCancellation,
  action: suspend CoroutineScope.() -> T,
): T = coroutineScope(action)
