// Stand-in for the host IDE's paths: the host's home is the folder it was started in.
package com.intellij.openapi.application

object PathManager {
  @JvmStatic
  fun getCommunityHomePath(): String = System.getProperty("user.dir")
}
