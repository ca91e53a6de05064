package com.android.mcm.interrupterconfig

/**
 * Wraps sendDeviceOption as a no-argument callback and adds no logic of its own.
 */
internal class DateUpdaterRefM(private val action: SendDeviceOptionAction) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.sendDeviceOption()
}
