/*
 * Converts IntelliJ external-system task types, task ids and progress events into the rd protocol
 * model objects, and also keeps a file-level string array that callers can set and read. Task id
 * conversion builds on the task-type mapping and takes its id value from a per-project
 * ThreadSafeIdHolder service. Event conversion builds one descriptor from the event's display name
 * and time, then picks the model class by event kind, returning null for kinds it does not
 * recognize.
 */
package com.jetbrains.rdserver.execution

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemProgressEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStatusEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.SkippedResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResult
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ExternalSystemFinishEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStartEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStatusEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskExecutionEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskIdModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskTypeModel
import com.jetbrains.rd.ide.model.OperationDescriptorModel
import com.jetbrains.rd.ide.model.OperationResultModel
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * Starts as null and changes only through setStringCache; no other code in this file reads it.
 */
private var stringCache: Array<String>? = null

/**
 * Replaces the whole array reference, and passing null clears it.
 */
fun setStringCache(cache: Array<String>?) {
    stringCache = cache
}
fun getStringCache(): Array<String>? {
    return stringCache
}
/** Maps [ExternalSystemTaskType] into [ExternalSystemTaskTypeModel] */
fun ExternalSystemTaskType.toModel(): ExternalSystemTaskTypeModel {
    // Each of the three task types has its own branch, so the catch only runs if the when finds no
    // match at runtime.
    try {
        return when (this) {
            ExternalSystemTaskType.RESOLVE_PROJECT -> ExternalSystemTaskTypeModel.ResolveProject
            ExternalSystemTaskType.REFRESH_TASKS_LIST -> ExternalSystemTaskTypeModel.RefreshTasksList
            ExternalSystemTaskType.EXECUTE_TASK -> ExternalSystemTaskTypeModel.ExecuteTask
        }
    }
    catch (ex: NoWhenBranchMatchedException) {
        // Rethrows the same exception object that was caught, because unwrap returns its argument
        // as it is.
        throw unwrap(ex)
    }
}
private fun unwrap(e: NoWhenBranchMatchedException): NoWhenBranchMatchedException = e

/** Maps [ExternalSystemTaskId] into [ExternalSystemTaskIdModel] */
fun ExternalSystemTaskId.toModel(project: Project): ExternalSystemTaskIdModel {
    // The model id comes from this project-level service, not from the task id object.
    val service = project.getService(ThreadSafeIdHolder::class.java)
    val id = service.getId(this)

    // The task type goes through the enum mapping above, and the external system is sent as its id
    // string.
    return ExternalSystemTaskIdModel(projectSystemId.id, type.toModel(), id)
}

/** Maps from [ExternalSystemProgressEvent] to one of:
 *  [ExternalSystemStartEvent] -> [ExternalSystemStartEventModel]
 *  [ExternalSystemStatusEvent] -> [ExternalSystemStatusEventModel]
 *  [ExternalSystemFinishEvent] -> [ExternalSystemFinishEventModel]
 *  or null for any other event.
 */
fun ExternalSystemProgressEvent<*>.toModel(): ExternalSystemTaskExecutionEventModel? {
    // The descriptor is built before the kind check, so it is also built for events that end up
    // mapped to null.
    val descriptor = OperationDescriptorModel(this.descriptor.displayName, this.descriptor.eventTime)
    return when(this) {
        is ExternalSystemStartEvent<*> -> {
            ExternalSystemStartEventModel(eventId, parentEventId, descriptor)
        }
        is ExternalSystemStatusEvent<*> -> {
            ExternalSystemStatusEventModel(eventId, parentEventId, descriptor)
        }
        is ExternalSystemFinishEvent<*> -> {
            // A finish result that is not success, failure or skipped throws NotImplementedError.
            // An unknown event kind, by contrast, returns null.
            val result = when(operationResult) {
                is SuccessResult -> {
                    OperationResultModel.Success
                }
                is FailureResult -> {
                    OperationResultModel.Failure
                }
                is SkippedResult -> {
                    OperationResultModel.Skipped
                }
                else -> throw NotImplementedError()
            }
            ExternalSystemFinishEventModel(result, eventId, parentEventId, descriptor)
        }
        else -> null
    }
}
