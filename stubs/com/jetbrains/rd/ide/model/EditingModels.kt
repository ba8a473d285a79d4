// Stand-in for the framework's generated editing protocol models: a guest's patch of document, selection and clipboard changes.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CopyOnWriteArrayList

data class RdDocumentId(val path: String, val local: Boolean)

data class RdDocumentVersion(val stamp: Long)

data class TextControlId(val id: String)

data class RdEditorVersion(val count: Int)

abstract class RdChange

abstract class RdDocumentChangeBase : RdChange()

data class RdDocumentChange(val documentId: RdDocumentId, val start: Int, val end: Int, val text: String) : RdDocumentChangeBase()

abstract class RdSelectionChangeBase : RdChange()

data class RdSelectionChange(val editorId: TextControlId, val caretOffset: Int, val selectionStart: Int, val selectionEnd: Int) : RdSelectionChangeBase()

data class RdClipboardChange(val text: String) : RdChange()

class RdPatch(
  val features: List<String>?,
  val changes: List<RdChange>,
  val disableCaretShiftOnWhitespace: Boolean = false,
  val expectedDocIds: List<RdDocumentId> = emptyList(),
  val expectedDocVersions: List<RdDocumentVersion> = emptyList(),
  val expectedEditorIds: List<TextControlId> = emptyList(),
  val expectedEditorVersions: List<RdEditorVersion> = emptyList(),
  val expectedClipboardVersion: Int? = null,
  val updatedDocIds: List<RdDocumentId> = emptyList(),
  val updatedDocVersions: List<RdDocumentVersion> = emptyList(),
  val updatedEditorIds: List<TextControlId> = emptyList(),
  val updatedEditorVersions: List<RdEditorVersion> = emptyList(),
  val updatedClipboardVersion: Int? = null
)

class RdApplyPathRequest(val id: Int, val patch: RdPatch)

abstract class RdResponse

data class RdRetryResponse(val reason: String, val requestId: Int) : RdResponse()

data class RdSuccessResponse(val requestId: Int) : RdResponse()

// What a user follows and who follows them
class FollowModel {
  val followers = CopyOnWriteArrayList<Int>()
  val follow = Property<Int?>(null)
}

data class RdFailureResponse(val reason: String, val requestId: Int) : RdResponse()

data class RdPatchResponse(val patch: RdPatch, val requestId: Int) : RdResponse()

data class RdExecuteLocalActionResponse(val actionId: String, val requestId: Int) : RdResponse()

data class RdRange(val start: Int, val end: Int)

data class RdOffset(val offset: Int)

data class RdSelection(val range: RdRange)

data class CaretTimestampModel(val offset: RdOffset, val selection: RdSelection)

data class EditorTimestampModel(val editorId: TextControlId, val carets: List<CaretTimestampModel>)

// A guest's action: its id (composite "a|b" for candidates), which candidates the host runs and which the guest has enabled,
// and the state the guest saw
class RdCallActionRequest(
  val id: Int,
  val actionId: String,
  val delegatingMask: BooleanArray,
  val enabledMask: BooleanArray,
  val isInsideCommand: Boolean,
  val editorTimestamp: EditorTimestampModel? = null,
  val projectViewSelection: List<com.intellij.openapi.vfs.VirtualFile>? = null
)

class RdCallEditorActionRequest(val id: Int, val actionId: String, val editorId: TextControlId)
