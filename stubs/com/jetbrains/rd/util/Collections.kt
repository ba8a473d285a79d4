// Stand-in for the framework's collection helpers.
package com.jetbrains.rd.util

fun <K, V> Map<K, V>.firstOrNull(): Map.Entry<K, V>? = entries.firstOrNull()
