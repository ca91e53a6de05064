/*
 * Wraps a GpsRtcModeUpdater so that calling this object runs that updater's apply.
 */
package com.android.mcm.interrupterconfig

internal class GpsRtcModeUpdaterRef(private val action: GpsRtcModeUpdater) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.apply()
}
