/*
 * When built for a project, gets a model from Q.g(project) and, within the project's lifetime,
 * runs a FreeSessionHandler for each value of its z().
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime

class ProjectSessionTracker(val project: Project) {

    init {
        val z1 = com.jetbrains.rd.platform.codeWithMe.g.z.Q.g(project)
        z1.z().view(project.lifetime, FreeSessionHandler(this, z1))
    }
}
