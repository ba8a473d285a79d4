// Stand-in for the host IDE's disposable: something that is disposed with its owner.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
