/*
 * Resolves a data id through a timestamp provider, then an optional parent, then a list of extra
 * providers in order, returning the first non-null value found.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger

private val LOG = logger<BackendActionDataContext>()

internal class CombinedDataProvider(
  private val timestampProvider: DataProvider,
  private val parentProvider: DataProvider?,
  private val providers: List<DataProvider>,
) : DataProvider {

  override fun getData(dataId: String): Any? {
    var value = timestampProvider.getData(dataId) ?: parentProvider?.getData(dataId)
    value?.let { return it }

    // First provider that yields a value wins; failures are logged and skipped
    for (provider in providers) {
      value = runCatching { provider.getData(dataId) }.getOrLogException(LOG)
      if (value != null)
        break
    }

    // This is null when the list is empty or every provider returned null or threw.
    return value
  }
}
