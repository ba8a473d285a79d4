// Stand-in for the host IDE's dialog: a centre panel over OK/Cancel buttons, shown by the peer that the peer factory makes
// for the current client. The host's own peer records the dialog and keeps it open until it is closed.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

abstract class DialogWrapper(val project: Project?, private val canBeParent: Boolean = true,
                             private val modalityType: IdeModalityType = IdeModalityType.IDE) {
  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  val disposable = Disposable {}

  var exitCode = CANCEL_EXIT_CODE
    private set

  /**
   * The peer is made on first use, where the platform's DialogWrapper makes it in its constructor.
   */
  private val peer: DialogWrapperPeer by lazy { DialogWrapperPeerFactory.getInstance().createPeer(this, project, canBeParent, modalityType) }

  var title: String?
    get() = peer.title
    set(value) {
      peer.title = value
    }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createSouthAdditionalPanel(): JComponent? = null

  /**
   * The OK and Cancel buttons are fixed here, where the platform's init builds its buttons from
   * the overridable createActions.
   */
  protected fun init() {
    val buttons = JPanel().apply {
      add(JButton("OK").apply { addActionListener { doOKAction() } })
      add(JButton("Cancel").apply { addActionListener { doCancelAction() } })
    }
    val south = JPanel(BorderLayout()).apply {
      createSouthAdditionalPanel()?.let { add(it, BorderLayout.CENTER) }
      add(buttons, BorderLayout.SOUTH)
    }
    peer.setContentPane(JPanel(BorderLayout()).apply {
      createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
      add(south, BorderLayout.SOUTH)
    })
  }

  fun show(): ActionCallback = peer.show()

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    Disposer.dispose(disposable)
  }

  /**
   * The dialog closes without checking whether the OK action is enabled, unlike the platform's
   * doOKAction, which closes only when it is.
   */
  open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}

abstract class DialogWrapperPeerFactory {
  abstract fun createPeer(wrapper: DialogWrapper, project: Project?, canBeParent: Boolean, ideModalityType: DialogWrapper.IdeModalityType): DialogWrapperPeer

  companion object {
    fun getInstance(): DialogWrapperPeerFactory = ApplicationManager.getApplication().getService(DialogWrapperPeerFactory::class.java)
  }
}

// The host's own dialogs, shown on the host's screen
class HostDialogWrapperPeer(private val wrapper: DialogWrapper) : DialogWrapperPeer() {
  private var content: JComponent? = null
  private var dialogTitle: String? = null

  override fun addMouseListener(listener: java.awt.event.MouseListener?) {}
  override fun addMouseListener(listener: java.awt.event.MouseMotionListener?) {}
  override fun getPreferredSize() = content?.preferredSize ?: java.awt.Dimension()
  override fun validate() {}
  override fun toBack() {}
  override fun isVisible() = wrapper in shown
  override fun dispose() {}
  override fun getContentPane() = content
  override fun setContentPane(content: JComponent?) {
    this.content = content
  }
  override fun show(): ActionCallback {
    shown += wrapper
    Disposer.lifetimeOf(wrapper.disposable).onTermination { shown -= wrapper }
    return ActionCallback.DONE
  }
  override fun getRootPane() = javax.swing.JRootPane()
  override fun setAppIcons() {}
  override fun isModal() = true
  override fun getWindow(): java.awt.Window? = null
  override fun getSize() = getPreferredSize()
  override fun setLocation(location: java.awt.Point?) {}
  override fun setLocation(x: Int, y: Int) {}
  override fun setOnDeactivationAction(disposable: Disposable?, onDialogDeactivated: Runnable?) {}
  override fun addKeyListener(listener: java.awt.event.KeyListener?) {}
  override fun pack() {}
  override fun centerInParent() {}
  override fun setResizable(resizable: Boolean) {}
  override fun isResizable() = true
  override fun toFront() {}
  override fun repaint() {}
  override fun setUndecorated(undecorated: Boolean) {}
  override fun getOwner(): java.awt.Window? = null
  override fun setModal(modal: Boolean) {}
  override fun getLocation() = java.awt.Point()
  override fun isShowing() = isVisible
  override fun setSize(width: Int, height: Int) {}
  override fun isHeadless() = true
  override fun getTitle() = dialogTitle
  override fun setTitle(title: String?) {
    dialogTitle = title
  }

  companion object {
    // The host's dialogs open now
    val shown = CopyOnWriteArrayList<DialogWrapper>()
  }
}
