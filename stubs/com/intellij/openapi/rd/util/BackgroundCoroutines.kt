// Stand-in for the host IDE's background coroutines: work runs on the default dispatcher and is cancelled when its lifetime ends.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private fun Lifetime.scope(): CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }

fun Lifetime.launchLongBackground(action: suspend CoroutineScope.() -> Unit): Job = scope().launch(block = action)

/**
 * Title, cancellability and project are ignored: the host shows a background progress for the
 * work, this stub shows none.
 */
fun <T> Lifetime.startUnderBackgroundProgressAsync(title: String, canBeCancelled: Boolean = true, project: Project? = null,
                                                   action: suspend CoroutineScope.() -> T): Deferred<T> = scope().async(block = action)
