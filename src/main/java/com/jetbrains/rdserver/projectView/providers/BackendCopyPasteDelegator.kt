package com.jetbrains.rdserver.projectView.providers

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

// Copies, cuts and pastes the elements a guest selected in its project view
class BackendCopyPasteDelegator(val project: Project, val elements: Array<PsiElement>)
