/*
 * Maps Swing component classes to converters that build the guest's model, and implements the
 * converters for buttons, labels, text fields, lists and containers. findConverter walks the
 * component's superclass chain from its own class upward and takes the first registered converter,
 * so a subclass reuses its nearest ancestor's converter and any Container without a closer entry
 * falls to PanelConverter. PanelConverter goes back through RdConverter.convertComponent for each
 * child, so nested panels become nested grids. The converters advise reactive properties on the
 * lifetime they are given, so those subscriptions end when it terminates.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.find.actions.ShowUsagesTable
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeConfiguration
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.BeVerticalGrid
import com.jetbrains.ide.model.uiautomation.ChildOffsetSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.toTreeGrid.custom.ShowUsagesTableConverter
import com.jetbrains.rdserver.ui.converters.utils.TreeGridConverterUtil
import java.awt.Component
import java.awt.Container
import java.awt.GridBagLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JRadioButton
import javax.swing.JTextField

// The converters, each for a component class and its subclasses; the closest class wins
object RdConverterRegistry {
    /**
     * Keys are matched exactly against each class in the chain, so the map's order decides
     * nothing, and interfaces are never looked up.
     */
    private val converters: Map<Class<*>, RdConverter<*>> = linkedMapOf(
        JButton::class.java to JButtonConverter(),
        JRadioButton::class.java to JRadioButtonConverter(),
        JLabel::class.java to JLabelConverter(),
        JTextField::class.java to JTextFieldConverter(),
        JList::class.java to JListConverter(),
        ShowUsagesTable::class.java to ShowUsagesTableConverter(),
        NewItemSimplePopupPanel::class.java to NewItemSimplePopupPanelConverter(),
        Container::class.java to PanelConverter()
    )

    /**
     * The sequence runs from the class up to Object, whose null superclass ends it; a
     * JPasswordField has no key of its own and finds JTextField one step up, while a plain AWT
     * Component that is no Container yields null. The cast is unchecked because the map's values
     * have differing type arguments.
     */
    @Suppress("UNCHECKED_CAST")
    fun findConverter(componentClass: Class<*>): RdConverter<Component>? =
        generateSequence(componentClass) { it.superclass }.firstNotNullOfOrNull { converters[it] } as RdConverter<Component>?

    fun getConverter(componentClass: Class<*>): RdConverter<Component> = findConverter(componentClass) ?: error("No converter for $componentClass")
}

// A button: its enabled state both ways, and the guest's click
class JButtonConverter : RdConverter<JButton> {
    /**
     * The button's text is read once; only the enabled state is kept in sync afterwards.
     */
    override fun convert(component: JButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl = BeButton(component.text).apply {
        enabled.set(component.isEnabled)
        // This host-to-guest listener is added whatever the options say and is not tied to the
        // lifetime.
        component.addPropertyChangeListener("enabled") { enabled.set(component.isEnabled) }
        // The guest's changes to enabled go to ButtonEnabledListener only when model changes are
        // tracked.
        if (trackOptions.modelChangeTrack) enabled.advise(lifetime, ButtonEnabledListener(trackOptions, component))
        // A fresh ButtonClickHandler is made for each click and invoked at once.
        click.advise(lifetime) { ButtonClickHandler(component)() }
    }
}

internal class JLabelConverter : RdConverter<JLabel> {
    /**
     * A label whose text is null is sent as an empty string.
     */
    override fun convert(component: JLabel, trackOptions: TrackOptions, lifetime: Lifetime) = BeLabel(component.text.orEmpty())
}

// A text field: the guest's text goes back to the field
internal class JTextFieldConverter : RdConverter<JTextField> {
    override fun convert(component: JTextField, trackOptions: TrackOptions, lifetime: Lifetime) = BeTextBox().apply {
        text.set(component.text)
        // The comparison avoids setting the field to the text it already holds; no listener runs
        // the other way, so later host edits are not sent.
        if (trackOptions.modelChangeTrack) text.advise(lifetime) { if (component.text != it) component.text = it }
    }
}

// A list: a tree grid of one line an item
internal class JListConverter : RdConverter<JList<*>> {
    @Suppress("UNCHECKED_CAST")
    override fun convert(component: JList<*>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val root = BeTreeGridLine(emptyList())
        // Only SINGLE_SELECTION maps to Single; both interval modes map to Multiple.
        val configuration = BeTreeConfiguration(emptyList(), TreeGridConverterUtil.toBeSelectionModel(component.selectionModel),
                                                false, ChildOffsetSize.DEFAULT, false, false)
        // Rows are loaded once for the model's current size, so items added later get no line; the
        // cast lets loadRow take a list of any element type.
        for (i in 0 until component.model.size) root.children += TreeGridConverterUtil.loadRow(i, component as JList<Any?>, lifetime)
        return BeTreeGrid(root, configuration)
    }
}

// A panel: a grid-bag layout as its grid, any other layout as its components in order
internal class PanelConverter : RdConverter<Container> {
    override fun convert(component: Container, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val layout = component.layout
        if (layout is GridBagLayout) {
            val grid = GridBagLayoutConverter(component.components.toList(), layout)
            // Each row's cells become controls through toBeModel; the second part of each cell
            // pair is dropped.
            return BeGrid((0 until grid.getRowCount()).map { row -> grid.getRow(row).map { (cell, _) -> cell.toBeModel(trackOptions, lifetime) } })
        }
        // Hidden children are left out, and children that no converter takes are dropped by
        // mapNotNull rather than failing the panel.
        return BeVerticalGrid(component.components.filter { it.isVisible }.mapNotNull { RdConverter.convertComponent(it, trackOptions, lifetime) })
    }
}
