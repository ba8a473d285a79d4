// Stand-in for the framework's tree traversal.
package com.jetbrains.rd.platform.util

object TreeTraverse {
  // The root's descendants, depth first, the root excluded
  fun <T> descendantsDfs(root: T, children: (T) -> Sequence<T>): Sequence<T> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }
}
