/*
 * Clears the applied licensing facade when the controller asks.
 */
package com.jetbrains.rdserver.unattendedHost

internal object ClearLicensingHandler : () -> Unit {
    override fun invoke() {
        applyLicensing(null, 3873728736626543262L, 35429958629072L)
    }
}
