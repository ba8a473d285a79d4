// Stand-in for the host IDE's virtual file: a named file with its text.
package com.intellij.openapi.vfs

open class VirtualFile(val name: String, val text: String = "") {
  override fun toString() = name
}
