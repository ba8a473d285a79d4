// Stand-in for the host IDE's popup.
package com.intellij.openapi.ui.popup;

public interface JBPopup {
  void showInFocusCenter();

  void cancel();

  boolean isVisible();
}
