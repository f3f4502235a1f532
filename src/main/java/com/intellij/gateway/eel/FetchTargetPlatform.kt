/*
 * Suspends until the strategy's SSH executor is ready, then wraps it in a ShellFacade.
 */
package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.ShellFacade

internal suspend fun fetchTargetPlatform(strategy: GatewayIjentDeployingStrategy): ShellFacade {
  return ShellFacade.fromExecutor(strategy.executor.await())
}
