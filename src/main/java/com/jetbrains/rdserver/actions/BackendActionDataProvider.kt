/*
 * Declares an extension point whose implementations may wrap a given DataProvider, returning a
 * replacement provider or null.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendActionDataProvider {
  companion object {
    val EP_NAME = ExtensionPointName.create<BackendActionDataProvider>("")
  }

  fun create(dataProvider: DataProvider): DataProvider?
}
