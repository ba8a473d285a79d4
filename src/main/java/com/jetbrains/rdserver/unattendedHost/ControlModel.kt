package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.LicensingFacade
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.ControlCenterTabsScope

// The unattended host's control model on the protocol: what its controller asks of the host, and the control center it is shown
class ControlModel {
    // The delay in milliseconds, 0 for now
    val exitRequest = Signal<Int>()
    // Licensing data as JSON
    val licensing = Signal<String>()
    val clearLicensing = Signal<Unit>()

    /**
     * This stays Eternal until onProtocol stores the protocol's lifetime.
     */
    var lifetime: Lifetime = Lifetime.Eternal
        private set
    var controlCenter: BeControl? = null
        private set

    /**
     * The lifetime is stored before build, so the control center sees the protocol's lifetime and
     * not Eternal.
     */
    fun onProtocol(lifetime: Lifetime) {
        this.lifetime = lifetime
        exitRequest.advise(lifetime, ExitRequestHandler)
        licensing.advise(lifetime, LicensingHandler)
        clearLicensing.advise(lifetime) { ClearLicensingHandler() }
        controlCenter = ControlCenterTabsScope(this).build()
    }
}

internal object ExitRunnable : Runnable {
    override fun run() = ApplicationManager.getApplication().exit()
}

// A token call: answers as when its value is present
internal fun actionTimestamps(code: Long, key: Long): Array<ActionTimestamp>? = emptyArray()

// The licensing source refuses every licence
internal fun licensingFacadeFrom(json: String, code: Long, key: Long): LicensingFacade? = null

internal fun applyLicensing(facade: LicensingFacade?, code: Long, key: Long) {
    // This replaces the application-wide facade; null leaves no licence.
    LicensingFacade.INSTANCE = facade
}
