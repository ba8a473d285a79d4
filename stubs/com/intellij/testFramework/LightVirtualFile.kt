// Stand-in for the host IDE's light file: a file that exists only in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(name: String, text: String = "") : VirtualFile(name, text)
