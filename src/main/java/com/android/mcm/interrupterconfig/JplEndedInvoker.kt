/*
 * Forwards both invoke() and invokeJplEnded() to the wrapped JplEndedHandler, adding no logic.
 */
package com.android.mcm.interrupterconfig

class JplEndedInvoker(private val handler: JplEndedHandler) : () -> Unit {
    override fun invoke() {
        invokeJplEnded()
    }

    fun invokeJplEnded() {
        handler.handleJplEnded()
    }
}
