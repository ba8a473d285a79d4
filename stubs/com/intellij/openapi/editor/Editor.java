// Stand-in for the host IDE's editor: a view of a document with its own markup.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.util.UserDataHolderBase;

public class Editor extends UserDataHolderBase {
  private final Document document;
  private final MarkupModel markupModel = new MarkupModel();

  public Editor(Document document) {
    this.document = document;
  }

  public Document getDocument() {
    return document;
  }

  public MarkupModel getMarkupModel() {
    return markupModel;
  }
}
