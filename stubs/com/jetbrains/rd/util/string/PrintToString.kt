// Stand-in for the framework's printer: a value as text for the log.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
