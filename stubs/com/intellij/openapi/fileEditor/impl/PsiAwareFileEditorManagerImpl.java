// Stand-in for the host IDE's PSI-aware file editor manager.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.project.Project;

public class PsiAwareFileEditorManagerImpl extends FileEditorManagerImpl {
  public PsiAwareFileEditorManagerImpl(Project project) {
    super(project);
  }
}
