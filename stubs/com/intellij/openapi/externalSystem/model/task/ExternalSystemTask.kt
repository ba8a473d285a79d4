// Stand-in for the host IDE's external-system tasks.
package com.intellij.openapi.externalSystem.model.task

enum class ExternalSystemTaskType { RESOLVE_PROJECT, REFRESH_TASKS_LIST, EXECUTE_TASK }

data class ProjectSystemId(val id: String)

/**
 * Same fields give equal ids here; the platform numbers each task apart.
 */
data class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, val type: ExternalSystemTaskType, val name: String)
