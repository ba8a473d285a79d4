// Stand-in for the host IDE's file-editor events.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import java.util.List;

public interface FileEditorManagerListener {
  Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor events", FileEditorManagerListener.class);

  default void fileOpenedSync(FileEditorManager source, VirtualFile file, List<FileEditorWithProvider> editorsWithProviders) {}

  default void fileClosed(FileEditorManager source, VirtualFile file) {}

  default void selectionChanged(FileEditorManagerEvent event) {}

  interface Before {
    Topic<Before> FILE_EDITOR_MANAGER = new Topic<>("file editor events before", Before.class);

    default void beforeFileClosed(FileEditorManager source, VirtualFile file) {}
  }
}
