// Stand-in for the host IDE's action toolbar: a component with its place.
package com.intellij.openapi.actionSystem.impl

import javax.swing.JPanel

class ActionToolbarImpl(val place: String) : JPanel()
