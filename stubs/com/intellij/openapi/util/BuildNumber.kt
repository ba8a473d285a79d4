// Stand-in for the host IDE's build number: "CODE-version", as the host names its build.
package com.intellij.openapi.util

class BuildNumber(private val text: String) {
  val productCode: String
    get() = text.substringBefore('-', "")

  override fun toString(): String = text
}
