// Stand-in for the framework's project lifetime: it lasts while the project is open.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime
  get() = openLifetime
