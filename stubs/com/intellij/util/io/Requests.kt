// Stand-in for the host IDE's request helpers: the Host, Origin and Referer headers.
package com.intellij.util.io

import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest

val HttpRequest.host: String?
  get() = headers()[HttpHeaderNames.HOST]

val HttpRequest.origin: String?
  get() = headers()[HttpHeaderNames.ORIGIN]

val HttpRequest.referrer: String?
  get() = headers()[HttpHeaderNames.REFERER]
