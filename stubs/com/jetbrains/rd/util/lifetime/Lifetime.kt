// Stand-in for the framework's lifetime: the scope that work runs in; Eternal never ends.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  companion object {
    @JvmField
    val Eternal = Lifetime()
  }
}
