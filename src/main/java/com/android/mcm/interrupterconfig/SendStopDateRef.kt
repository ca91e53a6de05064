/*
 * Visible only within the module; invoke and run both forward to sendStopDate on the held action.
 */
package com.android.mcm.interrupterconfig

/**
 * Wraps sendStopDate as a no-argument callback and adds no logic of its own.
 */
internal class SendStopDateRef(private val action: SendStopDateAction) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.sendStopDate()
}
