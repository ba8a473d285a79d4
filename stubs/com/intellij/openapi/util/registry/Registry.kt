// Stand-in for the host IDE's registry: keys set in the host's configuration (system properties), else the defaults.
package com.intellij.openapi.util.registry

object Registry {
  private fun value(key: String): String? = System.getProperties()[key] as String?

  fun `is`(key: String, defaultValue: Boolean = false): Boolean = value(key)?.toBoolean() ?: defaultValue

  fun stringValue(key: String): String = value(key) ?: ""
}
