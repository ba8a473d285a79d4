// Stand-in for the host IDE's client downloader: a download URL is valid when it is an absolute http(s) URL with a file path.
package com.intellij.remoteDev.downloader

import java.net.URI

object CodeWithMeClientDownloader {
  fun isValidDownloadUrl(url: String?): Boolean =
    runCatching { URI(url!!) }.getOrNull()?.let { it.scheme in setOf("http", "https") && it.host != null && it.path.length > 1 } ?: false
}
