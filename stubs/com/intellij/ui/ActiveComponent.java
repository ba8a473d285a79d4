// Stand-in for the host IDE's active component of a popup's title.
package com.intellij.ui;

public interface ActiveComponent {
}
