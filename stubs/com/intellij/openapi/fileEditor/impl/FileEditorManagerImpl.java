// Stand-in for the host IDE's file editor manager implementation: the host's own open files as composites, and the selected one.
// Opening publishes fileOpenedSync and selectionChanged, closing beforeFileClosed and fileClosed.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEditorManagerImpl extends FileEditorManagerEx {
  private final Project project;
  private final List<EditorComposite> composites = new CopyOnWriteArrayList<>();
  private final List<Object> extraEditorDataProviders = new CopyOnWriteArrayList<>();
  private volatile EditorComposite selected;
  private EditorWindow currentWindow = new EditorWindow();

  public FileEditorManagerImpl(Project project) {
    this.project = project;
  }

  @Override
  public Project getProject() {
    return project;
  }

  /**
   * The parent disposable is ignored, so the provider stays registered for good, whereas the
   * platform's manager removes it once that disposable is disposed.
   */
  public void registerExtraEditorDataProvider(Object provider, Object parentDisposable) {
    extraEditorDataProviders.add(provider);
  }

  @Override
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    // focusEditor is ignored here, whereas the platform's manager moves focus to the opened editor
    // when it is true.
    EditorWindow window = getCurrentWindow();
    return openFileImpl4(window != null ? window : new EditorWindow(), file, null, new FileEditorOpenOptions()).first;
  }

  /**
   * The window, history entry and options are ignored, so a file already open in any window is
   * reused and selected, where the platform's manager opens the file in the given window.
   */
  public Pair<FileEditor[], FileEditorProvider[]> openFileImpl4(EditorWindow window, VirtualFile file, HistoryEntry entry, FileEditorOpenOptions options) {
    EditorComposite composite = getComposite(file);
    if (composite == null) {
      List<FileEditorWithProvider> editors = new ArrayList<>();
      for (FileEditorProvider provider : FileEditorProviderManager.getInstance().getProviders(project, file)) {
        if (provider.accept(project, file)) editors.add(new FileEditorWithProvider(provider.createEditor(project, file), provider));
      }
      if (editors.isEmpty()) return new Pair<>(new FileEditor[0], new FileEditorProvider[0]);
      composite = createCompositeInstance(file, editors);
      composites.add(composite);
      project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpenedSync(this, file, editors);
    }
    select(composite);
    List<FileEditorWithProvider> editors = composite.getAllEditorsWithProviders();
    return new Pair<>(editors.stream().map(FileEditorWithProvider::getFileEditor).toArray(FileEditor[]::new),
                      editors.stream().map(FileEditorWithProvider::getProvider).toArray(FileEditorProvider[]::new));
  }

  private void select(EditorComposite composite) {
    EditorComposite old = selected;
    if (old == composite) return;
    selected = composite;
    project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(new FileEditorManagerEvent(this, old == null ? null : old.getSelectedWithProvider(),
                                                   composite == null ? null : composite.getSelectedWithProvider()));
  }

  public EditorComposite getComposite(VirtualFile file) {
    return composites.stream().filter(c -> c.getFile().equals(file)).findFirst().orElse(null);
  }

  public List<EditorComposite> getAllComposites(VirtualFile file) {
    return composites.stream().filter(c -> c.getFile().equals(file)).toList();
  }

  public EditorComposite getComposite(FileEditor editor) {
    return composites.stream().filter(c -> c.getAllEditors().contains(editor)).findFirst().orElse(null);
  }

  public EditorComposite createCompositeInstance(VirtualFile file, List<FileEditorWithProvider> editorsWithProviders) {
    return new EditorComposite(file, editorsWithProviders);
  }

  public void disposeComposite(EditorComposite composite) {
    composites.remove(composite);
    if (selected == composite) select(composites.isEmpty() ? null : composites.get(composites.size() - 1));
    composite.dispose();
  }

  /**
   * The window is ignored and every composite of the file is closed, where the platform's manager
   * closes the file only in that window.
   */
  public void closeFile(VirtualFile file, EditorWindow window, boolean transferFocus) {
    closeFile(file, transferFocus, false);
  }

  /**
   * closeAllCopies is ignored and each composite of the file is disposed either way, where the
   * platform's manager closes only the current window's copy when it is false.
   */
  public void closeFile(VirtualFile file, boolean moveFocus, boolean closeAllCopies) {
    List<EditorComposite> closing = getAllComposites(file);
    if (closing.isEmpty()) return;
    project.getMessageBus().syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(this, file);
    closing.forEach(this::disposeComposite);
    project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
  }

  @Override
  public void closeFile(VirtualFile file) {
    closeFile(file, true, false);
  }

  public EditorWindow getCurrentWindow() {
    return currentWindow;
  }

  public void setCurrentWindow(EditorWindow window) {
    currentWindow = window;
  }

  public VirtualFile getCurrentFile() {
    EditorComposite composite = selected;
    return composite == null ? null : composite.getFile();
  }

  @Override
  public FileEditor getSelectedEditor() {
    EditorComposite composite = selected;
    return composite == null || composite.getSelectedWithProvider() == null ? null : composite.getSelectedWithProvider().getFileEditor();
  }

  @Override
  public boolean isFileOpen(VirtualFile file) {
    return getComposite(file) != null;
  }

  @Override
  public VirtualFile[] getOpenFiles() {
    return composites.stream().map(EditorComposite::getFile).distinct().toArray(VirtualFile[]::new);
  }

  @Override
  public VirtualFile[] getSelectedFiles() {
    VirtualFile file = getCurrentFile();
    return file == null ? new VirtualFile[0] : new VirtualFile[]{file};
  }

  @Override
  public FileEditor[] getAllEditors(VirtualFile file) {
    return getAllComposites(file).stream().flatMap(c -> c.getAllEditors().stream()).toArray(FileEditor[]::new);
  }

  @Override
  public FileEditor[] getAllEditors() {
    return composites.stream().flatMap(c -> c.getAllEditors().stream()).toArray(FileEditor[]::new);
  }

  @Override
  public void setSelectedEditor(VirtualFile file, String fileEditorProviderId) {
    EditorComposite composite = getComposite(file);
    if (composite == null) return;
    composite.getAllEditorsWithProviders().stream().filter(e -> e.getProvider().getEditorTypeId().equals(fileEditorProviderId))
      .findFirst().ifPresent(composite::setSelectedEditor);
    select(composite);
  }

  @Override
  public Editor getSelectedTextEditor(boolean lockfree) {
    return getSelectedEditor() instanceof TextEditor textEditor ? textEditor.getEditor() : null;
  }

  @Override
  public FileEditor[] getSelectedEditors() {
    FileEditor editor = getSelectedEditor();
    return editor == null ? new FileEditor[0] : new FileEditor[]{editor};
  }
}
