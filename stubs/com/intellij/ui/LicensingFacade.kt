// Stand-in for the host IDE's licensing facade: the licence the host holds, if any; only a test's own call sets one.
package com.intellij.ui

class LicensingFacade {
  companion object {
    @Volatile
    @JvmField
    var INSTANCE: LicensingFacade? = null
  }
}
