// Stand-in for the host IDE's scroll pane.
package com.intellij.ui.components;

public class JBScrollPane extends javax.swing.JScrollPane {
}
