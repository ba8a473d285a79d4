// Stand-in for the framework's document-id helpers.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentId

val RdDocumentId.isLocalFile: Boolean
  get() = local
