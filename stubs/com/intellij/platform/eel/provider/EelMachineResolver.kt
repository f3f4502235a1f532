// Stand-in for the host platform's extension point through which plug-ins resolve machines.
package com.intellij.platform.eel.provider

import com.intellij.openapi.application.ApplicationManager
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

interface EelMachineResolver {
  suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): EelMachine?

  suspend fun resolveEelMachineByInternalName(internalName: String): EelMachine?

  companion object {
    /** Asks each resolver that a plug-in registered, in turn. */
    suspend fun getEelMachineByInternalName(internalName: String): EelMachine? =
      ApplicationManager.getApplication().getExtensions(EelMachineResolver::class.java)
        .firstNotNullOfOrNull { it.resolveEelMachineByInternalName(internalName) }
  }
}
