// Stand-in for the host IDE's popup: its content (a title panel over the chooser) shown on the host's screen.
package com.intellij.ui.popup;

import com.intellij.openapi.ui.popup.JBPopup;
import javax.swing.JComponent;

public class AbstractPopup implements JBPopup {
  private final JComponent content;
  private final JComponent title;
  private boolean visible;

  public AbstractPopup(JComponent content, JComponent title) {
    this.content = content;
    this.title = title;
  }

  public JComponent getContent() {
    return content;
  }

  public JComponent getTitle() {
    return title;
  }

  @Override
  public void showInFocusCenter() {
    // Only marks the popup visible; unlike the host's popup, no window opens.
    visible = true;
  }

  @Override
  public void cancel() {
    visible = false;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }
}
