/*
 * Second callback layer over SendStartTimeAction; the startTime value is read only when invoked,
 * not when constructed.
 */
package com.android.mcm.interrupterconfig

/**
 * Delegates to sendStartTime, which writes startTime without zone conversion.
 */
class SendStartTimeInvoker(private val action: SendStartTimeAction) : () -> Unit {
    override fun invoke() {
        invokeSendStartTime()
    }

    fun invokeSendStartTime() {
        action.sendStartTime()
    }
}
