// Stand-in for the host IDE's extended file editor manager: its project, and publishing of its events.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

public abstract class FileEditorManagerEx extends FileEditorManager {
  public static FileEditorManagerEx getInstanceEx(Project project) {
    return (FileEditorManagerEx)getInstance(project);
  }

  public abstract Project getProject();

  public void notifyPublisher(Runnable runnable) {
    runnable.run();
  }
}
