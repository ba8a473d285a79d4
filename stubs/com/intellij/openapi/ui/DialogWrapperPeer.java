// Stand-in for the host IDE's dialog peer: what shows a DialogWrapper.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.ActionCallback;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public abstract class DialogWrapperPeer {
  public abstract void addMouseListener(MouseListener listener);
  public abstract void addMouseListener(MouseMotionListener listener);
  public abstract Dimension getPreferredSize();
  public abstract void validate();
  public abstract void toBack();
  public abstract boolean isVisible();
  public abstract void dispose();
  public abstract Container getContentPane();
  public abstract void setContentPane(JComponent content);
  public abstract ActionCallback show();
  public abstract JRootPane getRootPane();
  public abstract void setAppIcons();
  public abstract boolean isModal();
  public abstract Window getWindow();
  public abstract Dimension getSize();
  public abstract void setLocation(Point location);
  public abstract void setLocation(int x, int y);
  public abstract void setOnDeactivationAction(Disposable disposable, Runnable onDialogDeactivated);
  public abstract void addKeyListener(KeyListener listener);
  public abstract void pack();
  public abstract void centerInParent();
  public abstract void setResizable(boolean resizable);
  public abstract boolean isResizable();
  public abstract void toFront();
  public abstract void repaint();
  public abstract void setUndecorated(boolean undecorated);
  public abstract Window getOwner();
  public abstract void setModal(boolean modal);
  public abstract Point getLocation();
  public abstract boolean isShowing();
  public abstract void setSize(int width, int height);
  public abstract boolean isHeadless();
  public abstract String getTitle();
  public abstract void setTitle(String title);
}
