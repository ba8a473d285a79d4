// Stand-in for the host IDE's list updater.
package com.intellij.openapi.ui;

public interface ListComponentUpdater {
}
