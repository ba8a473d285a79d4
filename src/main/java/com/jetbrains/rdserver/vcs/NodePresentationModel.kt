/*
 * Bundles a node's text chunks, optional icon, helper flag and optional background color into one
 * value-compared record.
 */
package com.jetbrains.rdserver.vcs

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdTextChunk

internal data class NodePresentationModel(val text: List<RdTextChunk>, val icon: IconModel?, val isHelperNode: Boolean, val backgroundColor: Int?)
