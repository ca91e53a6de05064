package com.android.mcm.interrupterconfig

/**
 * Delegates straight to DateUpdater.apply, so each call rebuilds and sends the date.
 */
internal class DateUpdaterRef(private val action: DateUpdater) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.apply()
}
