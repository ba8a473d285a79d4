// Stand-in for the host IDE's editor: a view of a document with its own markup and caret, owned by the client it was opened for.
package com.intellij.openapi.editor;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.editor.impl.CaretModelImpl;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.util.UserDataHolderBase;

public class Editor extends UserDataHolderBase {
  private final Document document;
  private final MarkupModel markupModel = new MarkupModel();
  private final CaretModelImpl caretModel = new CaretModelImpl();
  private final ClientId clientId = ClientId.Companion.getCurrent();
  private final javax.swing.JComponent contentComponent = new javax.swing.JPanel();

  public Editor(Document document) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  public MarkupModel getMarkupModel() {
    return markupModel;
  }

  public CaretModelImpl getCaretModel() {
    return caretModel;
  }

  private boolean disposed;

  public boolean isDisposed() {
    return disposed;
  }

  public void release() {
    disposed = true;
  }

  public javax.swing.JComponent getContentComponent() {
    return contentComponent;
  }

  public ClientId getClientId() {
    return clientId;
  }
}
