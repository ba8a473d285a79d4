/*
 * Converts a Swing usages table into a remote tree-grid control: it builds the column layout,
 * copies every row into a root grid line and wraps the grid in a behavior control. Actions found
 * on the Swing component become action-id or shortcut listeners, and their reactions run the
 * action locally while the given lifetime lives. Row content stays in step through a table model
 * listener, and a change of one named property clears and reloads all rows. The companion object
 * supplies that property name and a message key through a lazily filled cache of decoded strings.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid.custom

import com.intellij.find.actions.ShowUsagesTable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.project.Project
import com.intellij.usageView.UsageViewBundle
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeActionIdListener
import com.jetbrains.ide.model.uiautomation.BeActionListener
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeColumnDefinition
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeUnitSize
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toTreeGrid.RdTableModelListener
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil
import javax.swing.JComponent
import javax.swing.JTable

internal class ShowUsagesTableConverter : RdConverter<ShowUsagesTable> {
  override fun convert(component: ShowUsagesTable, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // In usages mode the grid gets four unnamed columns: three sized to fit their content and the
    // last one filling the remaining width. Otherwise each Swing column maps to one Fill column
    // titled with its header text, so a table with two columns gives two equal Fill columns.
    val columnDefinitionList = if (component.isShowUsagesTable()) {
      ArrayList<BeColumnDefinition>(4).apply {
        repeat(3) { add(BeColumnDefinition("", BeUnitSize(BeSizingType.Fit))) }
        add(BeColumnDefinition("", BeUnitSize(BeSizingType.Fill)))
      }
    }
    else {
      component.columnModel.columns.toList().map { column -> BeColumnDefinition(column.headerValue.toString(), BeUnitSize(BeSizingType.Fill)) }.toMutableList()
    }
    val configuration = BeTreeConfiguration(
      columnDefinitionList,
      TreeGridConverterUtil.toBeSelectionModel(component.selectionModel),
      true,
      ChildOffsetSize.DEFAULT,
      true,
      false,
      rowHeight = 30
    ).apply { infiniteCycleScroll.set(true) }

    // The root line starts empty and is filled only after the grid exists, because each loaded row
    // and the model listener need both the root and the grid.
    val root = BeTreeGridLine(emptyList())
    val treeGrid = BeTreeGrid(root, configuration)

    component.fillContent(root, lifetime, treeGrid, trackOptions)

    // Translate shortcut to an action on click
    val treeGridControl = BeBehaviorControl(treeGrid)
    val actionManager = ActionManager.getInstance()
    // Each action picks at most one listener. A registered, non-empty id gives an id listener;
    // without an id, a non-empty shortcut set gives a shortcut listener keyed by its string form;
    // with neither, the action is not exposed to the client.
    ActionUtil.getActions(component).forEach { action ->
      val listener: BeActionListener? = action.let { act ->
        val id = actionManager.getId(act)
        if (id.isNullOrEmpty()) {
          if (act.shortcutSet.shortcuts.isNotEmpty()) {
            BeShortcutListener(act.shortcutSet.getStringPresentation(), false)
          }
          else null
        }
        else BeActionIdListener(id)
      }
      listener?.let { behaviorListener ->
        behaviorListener.reaction.advise(lifetime) {
          action.actionPerformed(createEvent(component, action, null))
        }
        treeGridControl.behavior.add(behaviorListener)
      }
    }
    // When this property changes, the old lines are cleared before the rows are loaded again, so
    // the rows are not duplicated.
    component.addPropertyChangeListener(decodeString(1483319190 + 55984, 1483450260 - 59117, 92991820313689L.toInt())) {
      root.children.clear()
      component.fillContent(root, lifetime, treeGrid, trackOptions)
    }

    component.selectionModel.addListSelectionListener {
    }

    UIUtil.markAsShowing(component, true)
    return treeGridControl
  }

  /**
   * Usages mode is detected by comparing the text of the first cell with a localized bundle
   * message.
   */
  private fun JTable.isShowUsagesTable(): Boolean =
    model.getValueAt(0, 0).toString() == UsageViewBundle.message(decodeString(1386589530 + 3792, -1386589530 - 4105, 21879949986358L.toInt()))

  /**
   * The event place is the toolbar's own place when the component is a toolbar and an empty string
   * otherwise. The presentation is the action's template presentation.
   */
  private fun createEvent(component: JComponent, action: AnAction, project: Project?): AnActionEvent {
    return AnActionEvent.createFromDataContext(
      if (component is ActionToolbarImpl) component.place else "",
      action.templatePresentation,
      createDataContext(component, project))
  }

  private fun createDataContext(component: JComponent, project: Project?): DataContext {
    return DataContext { null }
  }

  /**
   * Loads every current row into the root through the same row loader that the model listener
   * later uses for changed rows. Changes made after a load then reach the grid.
   */
  private fun ShowUsagesTable.fillContent(root: BeTreeGridLine, lifetime: Lifetime, table: BeTreeGrid, trackOptions: TrackOptions) {
    for (i in 0 until rowCount) root.children.add(TreeGridConverterUtil.loadRow(i, this, root, lifetime, trackOptions))

    model.addTableModelListener(
      RdTableModelListener(
        table,
        this,
        lifetime
      ) { row -> TreeGridConverterUtil.loadRow(row, this, root, lifetime, trackOptions) }
    )
  }

  companion object {
    // Encrypted string table, filled from length-prefixed XOR-masked chunks
    private val encodedStrings: Array<String?> = arrayOfNulls(16)
    private val decodedStrings: Array<String?> = arrayOfNulls(16)

    init {
      var count = 0
      // Each entry is a blob, the length of its first chunk and a one-byte key. Slots are filled
      // in order across both blobs through the shared count.
      for ((blob, firstLength, key) in listOf(Triple("", 9, 84), Triple("", 18, 41))) {
        var position = 0
        var length = firstLength
        if (blob.isEmpty()) continue
        // After a chunk is read, the code of the next character gives the length of the chunk that
        // follows. That length character is skipped, and the loop stops when the position reaches
        // the end of the blob.
        while (true) {
          val chars = blob.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            // Each character is XORed with the key and with a mask chosen by its position modulo
            // 7, so the masks repeat every seven characters.
            chars[j] = (chars[j].code xor (key xor chunkMask(j % 7))).toChar()
          }
          encodedStrings[count++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          length = blob[position].code
          position++
        }
      }
    }

    /**
     * Indexes 0 to 5 pick their own mask, and every other index, including 6, falls to the
     * default.
     */
    private fun chunkMask(index: Int): Int = when (index) {
      0 -> 123
      1 -> 108
      2 -> 120
      3 -> 92
      4 -> 51
      5 -> 29
      else -> 80
    }

    /**
     * Results are cached per slot after the first call, so each slot is decoded only once. An
     * empty slot returns an empty string and is not cached.
     */
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot comes from the index XORed with the seed and a constant, masked to 16 bits. It
      // must land below 16, or the array access throws.
      val slot = (index xor seed xor 0x3612) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = (encodedStrings[slot] ?: return "").toCharArray()
      // The first character's low byte selects an offset, which is subtracted from both starting
      // keys.
      val offset = substitution(chars[0].code and 0xff)
      val mixed = key xor seed
      // Subtraction wraps into 0..255: a low byte of 10 with an offset of 40 gives -30, which
      // becomes 226. The odd-position key does the same with the second byte of key XOR seed.
      var evenKey = ((mixed and 0xff) - offset).let { if (it < 0) it + 256 else it }
      var oddKey = (((mixed and 0xffff) ushr 8) - offset).let { if (it < 0) it + 256 else it }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character, its key is rotated right by 3 within 8 bits and XORed with the
          // decoded character, so every later character depends on the ones before it.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }

    /**
     * A lookup from one byte to another. Inputs 0 through 254 are listed, and 255 or any other
     * value gives 251.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 40; 1 -> 201; 2 -> 81; 3 -> 85; 4 -> 237; 5 -> 142; 6 -> 171; 7 -> 189
      8 -> 74; 9 -> 235; 10 -> 97; 11 -> 9; 12 -> 132; 13 -> 158; 14 -> 136; 15 -> 181
      16 -> 115; 17 -> 22; 18 -> 110; 19 -> 133; 20 -> 207; 21 -> 99; 22 -> 26; 23 -> 18
      24 -> 249; 25 -> 29; 26 -> 208; 27 -> 79; 28 -> 141; 29 -> 55; 30 -> 156; 31 -> 50
      32 -> 67; 33 -> 128; 34 -> 118; 35 -> 193; 36 -> 155; 37 -> 117; 38 -> 48; 39 -> 93
      40 -> 252; 41 -> 243; 42 -> 100; 43 -> 168; 44 -> 135; 45 -> 169; 46 -> 107; 47 -> 194
      48 -> 239; 49 -> 68; 50 -> 14; 51 -> 5; 52 -> 226; 53 -> 166; 54 -> 255; 55 -> 90
      56 -> 27; 57 -> 144; 58 -> 229; 59 -> 178; 60 -> 221; 61 -> 78; 62 -> 59; 63 -> 202
      64 -> 160; 65 -> 147; 66 -> 114; 67 -> 232; 68 -> 167; 69 -> 77; 70 -> 248; 71 -> 17
      72 -> 164; 73 -> 88; 74 -> 0; 75 -> 213; 76 -> 219; 77 -> 49; 78 -> 61; 79 -> 47
      80 -> 184; 81 -> 127; 82 -> 182; 83 -> 38; 84 -> 76; 85 -> 250; 86 -> 145; 87 -> 222
      88 -> 58; 89 -> 254; 90 -> 157; 91 -> 45; 92 -> 138; 93 -> 42; 94 -> 183; 95 -> 137
      96 -> 204; 97 -> 236; 98 -> 1; 99 -> 161; 100 -> 23; 101 -> 120; 102 -> 2; 103 -> 111
      104 -> 44; 105 -> 225; 106 -> 39; 107 -> 129; 108 -> 41; 109 -> 223; 110 -> 36; 111 -> 253
      112 -> 70; 113 -> 134; 114 -> 84; 115 -> 228; 116 -> 195; 117 -> 69; 118 -> 139; 119 -> 143
      120 -> 34; 121 -> 6; 122 -> 206; 123 -> 247; 124 -> 124; 125 -> 11; 126 -> 200; 127 -> 154
      128 -> 15; 129 -> 80; 130 -> 21; 131 -> 8; 132 -> 63; 133 -> 94; 134 -> 73; 135 -> 16
      136 -> 32; 137 -> 51; 138 -> 4; 139 -> 241; 140 -> 37; 141 -> 203; 142 -> 224; 143 -> 10
      144 -> 123; 145 -> 246; 146 -> 159; 147 -> 174; 148 -> 54; 149 -> 199; 150 -> 98; 151 -> 173
      152 -> 64; 153 -> 162; 154 -> 170; 155 -> 205; 156 -> 116; 157 -> 212; 158 -> 72; 159 -> 33
      160 -> 89; 161 -> 57; 162 -> 31; 163 -> 146; 164 -> 211; 165 -> 240; 166 -> 165; 167 -> 215
      168 -> 25; 169 -> 190; 170 -> 234; 171 -> 35; 172 -> 233; 173 -> 217; 174 -> 95; 175 -> 86
      176 -> 52; 177 -> 198; 178 -> 43; 179 -> 60; 180 -> 66; 181 -> 218; 182 -> 92; 183 -> 104
      184 -> 238; 185 -> 175; 186 -> 3; 187 -> 149; 188 -> 153; 189 -> 19; 190 -> 231; 191 -> 220
      192 -> 13; 193 -> 192; 194 -> 131; 195 -> 121; 196 -> 151; 197 -> 186; 198 -> 82; 199 -> 148
      200 -> 96; 201 -> 216; 202 -> 125; 203 -> 108; 204 -> 65; 205 -> 209; 206 -> 176; 207 -> 119
      208 -> 71; 209 -> 102; 210 -> 197; 211 -> 113; 212 -> 62; 213 -> 30; 214 -> 177; 215 -> 75
      216 -> 163; 217 -> 214; 218 -> 172; 219 -> 187; 220 -> 12; 221 -> 109; 222 -> 188; 223 -> 105
      224 -> 227; 225 -> 210; 226 -> 179; 227 -> 122; 228 -> 245; 229 -> 242; 230 -> 152; 231 -> 244
      232 -> 196; 233 -> 28; 234 -> 7; 235 -> 46; 236 -> 101; 237 -> 230; 238 -> 91; 239 -> 56
      240 -> 191; 241 -> 87; 242 -> 140; 243 -> 53; 244 -> 103; 245 -> 185; 246 -> 150; 247 -> 180
      248 -> 83; 249 -> 126; 250 -> 130; 251 -> 20; 252 -> 106; 253 -> 112; 254 -> 24
      else -> 251
    }
  }
}
