/*
 * Forwards invoke() and invokeSendLocalTime() to the wrapped SendLocalTimeAction's
 * sendLocalTime().
 */
package com.android.mcm.interrupterconfig

class SendLocalTimeInvoker(private val action: SendLocalTimeAction) : () -> Unit {
    override fun invoke() {
        invokeSendLocalTime()
    }

    fun invokeSendLocalTime() {
        action.sendLocalTime()
    }
}
