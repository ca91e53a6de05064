/*
 * Wraps a GpsSyncUpdater so that calling this object runs that updater's apply.
 */
package com.android.mcm.interrupterconfig

internal class GpsSyncUpdaterRef(private val action: GpsSyncUpdater) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.apply()
}
