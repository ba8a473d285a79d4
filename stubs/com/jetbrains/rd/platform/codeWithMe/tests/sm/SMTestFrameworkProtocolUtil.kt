// Stand-in for the framework's test-location encoding: a location URL as it travels in the protocol.
package com.jetbrains.rd.platform.codeWithMe.tests.sm

import java.net.URLEncoder

object SMTestFrameworkProtocolUtil {
  fun encodeLocationUrl(url: String?): String = url?.let { URLEncoder.encode(it, Charsets.UTF_8) } ?: ""
}
