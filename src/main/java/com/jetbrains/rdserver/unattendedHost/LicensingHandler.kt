/*
 * Builds a licensing facade from the given JSON string and applies it, using one shared key for
 * both calls.
 */
package com.jetbrains.rdserver.unattendedHost

internal object LicensingHandler : (String) -> Unit {
    override fun invoke(jsonStr: String) {
        val key = 67848784775581L
        applyLicensing(licensingFacadeFrom(jsonStr, 760214568487335462L, key), 760864586868405715L, key)
    }
}
