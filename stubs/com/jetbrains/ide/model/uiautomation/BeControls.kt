// Stand-in for the framework's generated UI model: the controls of a model tree that a client renders.
package com.jetbrains.ide.model.uiautomation

open class BeControl {
  var margin: BeMargin? = null
}

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class BeLabel(val text: String) : BeControl()

class BeTab(val title: String, content: () -> BeControl) {
  val content by lazy(content)
}

class BeTabbedControl(val tabs: List<BeTab>) : BeControl()

class BeVerticalGrid(val items: List<BeControl>) : BeControl()
