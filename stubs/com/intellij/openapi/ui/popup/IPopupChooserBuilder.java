// Stand-in for the host IDE's chooser-popup builder interface.
package com.intellij.openapi.ui.popup;

public interface IPopupChooserBuilder<T> {
  JBPopup createPopup();
}
