// Stand-in for the framework's generated markup, solution and write-lock protocol models.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

abstract class MarkupModelExtension

class MarkupDiagnostics : MarkupModelExtension() {
  val dumpAllHighlighters = RdCall<Unit, HighlighterList>()
  val dumpMarkupInfo = RdCall<Unit, MarkupDumpInfo>()
  val isDebugMode = OptProperty<Boolean>()
}

class HyperlinkNavigateModel : MarkupModelExtension() {
  val navigate = Signal<Long>()
}

data class HighlighterModel(val id: Long, val start: Int, val end: Int, val documentVersion: Long)

data class HighlighterList(val highlighters: List<HighlighterModel>)

data class HighlighterIdList(val ids: List<Long>)

data class MarkupDumpInfo(val ids: HighlighterIdList, val count: Int, val documentVersion: Long)

enum class ReadonlyModeReasons { TooManyUser }

class Solution {
  val readonlyMode = Property<ReadonlyModeReasons?>(null)
  val writeLockAcquired = Signal<WriteLockInfo>()
}

data class WriteLockHolderToIndex(val name: String, val index: Int)

data class WriteLockInfo(val holders: List<WriteLockHolderToIndex>, val sequence: List<Int>)
