/*
 * Module-internal wrapper; invoke and run are equivalent and both forward to
 * StopTimeUpdater.apply.
 */
package com.android.mcm.interrupterconfig

/**
 * Delegates to StopTimeUpdater.apply, so every invocation sends a stop time.
 */
internal class StopTimeUpdaterRef(private val action: StopTimeUpdater) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.apply()
}
