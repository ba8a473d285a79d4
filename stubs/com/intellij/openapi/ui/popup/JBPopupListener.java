// Stand-in for the host IDE's popup listener.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {
}
