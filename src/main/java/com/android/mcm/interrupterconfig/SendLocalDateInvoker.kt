/*
 * Forwards invoke() and invokeSendLocalDate() to the wrapped SendLocalDateAction's
 * sendLocalDate().
 */
package com.android.mcm.interrupterconfig

class SendLocalDateInvoker(private val action: SendLocalDateAction) : () -> Unit {
    override fun invoke() {
        invokeSendLocalDate()
    }

    fun invokeSendLocalDate() {
        action.sendLocalDate()
    }
}
