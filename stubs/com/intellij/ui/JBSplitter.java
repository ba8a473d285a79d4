// Stand-in for the host IDE's splitter.
package com.intellij.ui;

public class JBSplitter extends javax.swing.JPanel {
}
