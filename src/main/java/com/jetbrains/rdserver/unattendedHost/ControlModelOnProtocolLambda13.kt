package com.jetbrains.rdserver.unattendedHost

import com.intellij.ui.LicensingFacade

internal object ControlModelOnProtocolLambda13 : () -> Unit {
    override fun invoke() {
        applyLicensing(null as LicensingFacade?, 3873728736626543262L, 35429958629072L)
    }
}
