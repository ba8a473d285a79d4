// Stand-in for the framework's user manager: the users connected to the project, as the host adds and removes them.
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.ViewableList

class UserManager {
  val users = ViewableList<RdUserModel>()

  companion object {
    fun getInstance(project: Project): UserManager = project.userManager
  }
}
