// Stand-in for the host platform's bridge from a Disposable to rd's Lifetime.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

/** A lifetime that ends when this Disposable is disposed. */
fun Disposable.createLifetime(): Lifetime = Lifetime().also { whenDisposed(it::terminate) }
