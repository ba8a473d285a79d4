// Stand-in for the host IDE's file editor manager, a project service that the descriptor may replace.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor);

  public abstract void closeFile(VirtualFile file);

  public abstract boolean isFileOpen(VirtualFile file);

  public abstract FileEditor getSelectedEditor();

  public Editor getSelectedTextEditor() {
    return getSelectedTextEditor(false);
  }

  public abstract Editor getSelectedTextEditor(boolean lockfree);

  public abstract VirtualFile[] getOpenFiles();

  public abstract VirtualFile[] getSelectedFiles();

  public abstract FileEditor[] getSelectedEditors();

  public abstract FileEditor[] getAllEditors();

  public abstract FileEditor[] getAllEditors(VirtualFile file);

  public abstract void setSelectedEditor(VirtualFile file, String fileEditorProviderId);
}
