// Stand-in for the host IDE's virtual file: a named file with its text, or a directory, under its parent.
package com.intellij.openapi.vfs

open class VirtualFile(val name: String, val text: String = "", val parent: VirtualFile? = null, val isDirectory: Boolean = false) {
  val path: String
    get() = parent?.let { "${it.path}/$name" } ?: name
  val canonicalPath: String
    get() = path
  val presentableUrl: String
    get() = path

  override fun toString() = name
}
