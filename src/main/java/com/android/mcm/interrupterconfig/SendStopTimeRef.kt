/*
 * Module-internal callback; invoke and run both forward to the held action's sendStopTime.
 */
package com.android.mcm.interrupterconfig

/**
 * Adapts sendStopTime to a plain () -> Unit callback with no extra logic.
 */
internal class SendStopTimeRef(private val action: SendStopTimeAction) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.sendStopTime()
}
