/*
 * Module-internal; it holds one StopDateUpdater and adds nothing, so its behaviour follows that
 * updater entirely.
 */
package com.android.mcm.interrupterconfig

/**
 * Delegates straight to StopDateUpdater.apply, so each call rebuilds and sends the date.
 */
internal class StopDateUpdaterRef(private val action: StopDateUpdater) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.apply()
}
