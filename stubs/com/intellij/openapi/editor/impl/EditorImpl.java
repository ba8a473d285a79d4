// Stand-in for the host IDE's editor implementation: an editor that is disposed when its file is closed.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

public class EditorImpl extends Editor {
  public static final Key<Boolean> DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION = Key.create("DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION");

  private final Disposable disposable = () -> {};

  public EditorImpl(Document document) {
    super(document);
  }

  public Disposable getDisposable() {
    return disposable;
  }
}
