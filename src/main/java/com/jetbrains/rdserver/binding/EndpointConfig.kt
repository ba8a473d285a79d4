/*
 * Bundles an endpoint's URI, mode set and entries as one immutable value; token and session may be
 * null.
 */
package com.jetbrains.rdserver.binding

import com.jetbrains.codeWithMe.model.Entry
import com.jetbrains.codeWithMe.model.Mode
import java.net.URI

/**
 * Generated equality compares all six properties, and entry order counts.
 */
data class EndpointConfig(
  val uri: URI,
  val modes: Set<Mode>,
  val name: String,
  val entries: List<Entry>,
  val token: String?,
  val session: String?
)
