package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

// Turns a Swing component into the UI model a guest sees
interface RdConverter<T : Component> {
    /**
     * The lifetime bounds the subscriptions a converter advises on it; the returned control stands
     * for the component on the guest's side.
     */
    fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl

    /**
     * Lookup goes by the runtime class, so a JButton subclass gets the button converter; a
     * non-Container that matches nothing yields null.
     */
    companion object {
        // A component that no converter takes is left out
        fun convertComponent(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl? =
            RdConverterRegistry.findConverter(component.javaClass)?.convert(component, trackOptions, lifetime)
    }
}
