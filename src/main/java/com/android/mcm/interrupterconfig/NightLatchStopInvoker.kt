/*
 * Forwards invoke() and invokeNightLatchStop() to the wrapped NightLatchStopHandler without adding
 * any checks.
 */
package com.android.mcm.interrupterconfig

class NightLatchStopInvoker(private val handler: NightLatchStopHandler) : () -> Unit {
    override fun invoke() {
        invokeNightLatchStop()
    }

    fun invokeNightLatchStop() {
        handler.handleNightLatchStop()
    }
}
