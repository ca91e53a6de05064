package com.android.mcm.interrupterconfig

/**
 * Delegates to TimeUpdater.apply, so every invocation sends a stop time.
 */
internal class TimeUpdaterRef(private val action: TimeUpdater) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.apply()
}
