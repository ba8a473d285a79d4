/*
 * Checks the conversions that turn external-system task types, task ids and progress events into
 * the protocol models sent to a guest. The task type enum is compared in declaration order. A task
 * id keeps its system id string and its type. Start, status and finish events keep their own id,
 * parent id and operation descriptor, with each finish result kind mapped to one result model. A
 * plain progress event that is none of those kinds has no model and converts to null.
 */
package com.jetbrains.rdserver.execution

import com.intellij.openapi.application.Application
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemProgressEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStatusEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.externalSystem.model.task.event.OperationDescriptor
import com.intellij.openapi.externalSystem.model.task.event.SkippedResult
import com.intellij.openapi.externalSystem.model.task.event.SuccessResult
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ExternalSystemFinishEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStartEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStatusEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskIdModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskTypeModel
import com.jetbrains.rd.ide.model.OperationDescriptorModel
import com.jetbrains.rd.ide.model.OperationResultModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class ExternalSystemModelUtilsTest {
  @Test
  fun `external-system tasks and their progress events become the guest's models`() {
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    // Mapping the enum's entries in declaration order fixes both the pairing and the count: three
    // task types, each to its own model value.
    assertEquals(listOf(ExternalSystemTaskTypeModel.ResolveProject, ExternalSystemTaskTypeModel.RefreshTasksList, ExternalSystemTaskTypeModel.ExecuteTask),
                 ExternalSystemTaskType.entries.map { it.toModel() })
    val build = ExternalSystemTaskId(ProjectSystemId("GRADLE"), ExternalSystemTaskType.EXECUTE_TASK, "build")
    val buildModel = build.toModel(project)
    // The expected model reuses buildModel.id, so this pins the system id "GRADLE" and the
    // ExecuteTask type but leaves the id value itself to toModel(project).
    assertEquals(ExternalSystemTaskIdModel("GRADLE", ExternalSystemTaskTypeModel.ExecuteTask, buildModel.id), buildModel)

    val compile = OperationDescriptor("compile", 100)
    val descriptor = OperationDescriptorModel("compile", 100)
    // A start event with a null parent id keeps the null, and the descriptor ("compile", 100)
    // carries over field for field.
    assertEquals(ExternalSystemStartEventModel("1", null, descriptor), ExternalSystemStartEvent("1", null, compile).toModel())
    assertEquals(ExternalSystemStatusEventModel("2", "1", descriptor), ExternalSystemStatusEvent("2", "1", compile).toModel())
    // The same finish event is built once per result kind. The cast is needed because toModel
    // returns the general event model, and the three results must come back as Success, Failure
    // and Skipped, in that order.
    assertEquals(listOf(OperationResultModel.Success, OperationResultModel.Failure, OperationResultModel.Skipped),
                 listOf(SuccessResult(), FailureResult(), SkippedResult()).map { (ExternalSystemFinishEvent("3", "1", compile, it).toModel() as ExternalSystemFinishEventModel).result })
    // A bare progress event with parent null converts to null rather than to any event model.
    assertNull(ExternalSystemProgressEvent("4", null, compile).toModel())
  }
}
