// Stand-in for the host IDE's logging helpers.
package com.intellij.openapi.diagnostic

/**
 * Every failure is logged here, cancellation too; the platform rethrows cancellation instead.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
