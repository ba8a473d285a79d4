// Stand-in for the framework's generated external-system, VCS-node and icon protocol models.
package com.jetbrains.rd.ide.model

enum class ExternalSystemTaskTypeModel { ResolveProject, RefreshTasksList, ExecuteTask }

data class ExternalSystemTaskIdModel(val systemId: String, val type: ExternalSystemTaskTypeModel, val id: Int)

data class OperationDescriptorModel(val displayName: String, val eventTime: Long)

enum class OperationResultModel { Success, Failure, Skipped }

abstract class ExternalSystemTaskExecutionEventModel

data class ExternalSystemStartEventModel(val eventId: String, val parentEventId: String?, val descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel()

data class ExternalSystemStatusEventModel(val eventId: String, val parentEventId: String?, val descriptor: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel()

data class ExternalSystemFinishEventModel(val result: OperationResultModel, val eventId: String, val parentEventId: String?,
                                          val descriptor: OperationDescriptorModel) : ExternalSystemTaskExecutionEventModel()

data class RdTextChunk(val text: String)

data class IconModel(val id: String)
