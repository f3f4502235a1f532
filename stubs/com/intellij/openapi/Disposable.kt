// Stand-in for the host platform's Disposable: something that ends once, running what was hung on it.
package com.intellij.openapi

/**
 * Unlike the platform's Disposable, which declares dispose(), this only registers actions.
 */
fun interface Disposable {
  fun whenDisposed(action: () -> Unit)
}
