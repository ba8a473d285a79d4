// Stand-in for the host IDE's action system: actions registered by id, their events and presentation, data keys and contexts.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

fun interface DataProvider {
  fun getData(dataId: String): Any?
}

fun interface DataContext : DataProvider

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(provider: DataProvider): T? = provider.getData(name) as T?

  fun `is`(dataId: String) = dataId == name

  companion object {
    fun <T> create(name: String) = DataKey<T>(name)
  }
}

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
  val EDITOR = DataKey<com.intellij.openapi.editor.Editor>("editor")
  val NAVIGATABLE_ARRAY = DataKey<Array<Any>>("navigatable.array")
}

object PlatformDataKeys {
  val VIRTUAL_FILE_ARRAY = DataKey<Array<Any>>("virtualFileArray")
  val COPY_PROVIDER = DataKey<Any>("copyProvider")
  val CUT_PROVIDER = DataKey<Any>("cutProvider")
  val PASTE_PROVIDER = DataKey<Any>("pasteProvider")
  val DELETE_ELEMENT_PROVIDER = DataKey<Any>("deleteElementProvider")
}

object PlatformCoreDataKeys {
  val MODULE = DataKey<Any>("module")
}

object LangDataKeys {
  val IDE_VIEW = DataKey<Any>("IDEView")
  val PSI_ELEMENT_ARRAY = DataKey<Array<Any>>("psi.Element.array")
  val PASTE_TARGET_PSI_ELEMENT = DataKey<Any>("psi.pasteTargetElement")
  val MODULE_CONTEXT_ARRAY = DataKey<Array<Any>>("context.Module.Array")
}

class Presentation {
  var isEnabled = true
}

open class AnAction {
  var shortcutSet = ShortcutSet()
  val templatePresentation = Presentation()

  open fun update(e: AnActionEvent) {}

  open fun actionPerformed(e: AnActionEvent) {}
}

class AnActionEvent(val dataContext: DataContext, val place: String) {
  val presentation = Presentation()

  val project: Project?
    get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

  companion object {
    fun createFromAnAction(action: AnAction, inputEvent: Any?, place: String, dataContext: DataContext) = AnActionEvent(dataContext, place)

    // This stub ignores the presentation argument and always gives the event a new one, unlike the
    // platform, which uses the presentation passed in when it is not null.
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext) = AnActionEvent(dataContext, place)
  }
}

// Puts the actions it prefers first
fun interface ActionPromoter {
  fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>
}

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()
  val promoters = CopyOnWriteArrayList<ActionPromoter>()

  fun registerAction(id: String, action: AnAction) {
    // Registering a second action under a taken id here quietly replaces the first, whereas the
    // platform's manager reports an error and keeps the first action.
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.find { it.value === action }?.key

  companion object {
    private val instance = ActionManager()

    fun getInstance() = instance
  }
}

class KeyboardShortcut(val keyStroke: javax.swing.KeyStroke) {
  override fun toString(): String = keyStroke.toString().replace("pressed ", "")
}

class ShortcutSet(vararg val shortcuts: KeyboardShortcut)

object CommonShortcuts {
  val ENTER = ShortcutSet(KeyboardShortcut(javax.swing.KeyStroke.getKeyStroke("ENTER")))

  fun getMoveUp() = ShortcutSet(KeyboardShortcut(javax.swing.KeyStroke.getKeyStroke("UP")))

  fun getMoveDown() = ShortcutSet(KeyboardShortcut(javax.swing.KeyStroke.getKeyStroke("DOWN")))
}
