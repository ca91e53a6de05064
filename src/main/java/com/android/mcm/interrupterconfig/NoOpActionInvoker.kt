/*
 * Singleton whose invoke() routes through invokeNoOp() to NoOpAction.doNothing(), doing nothing.
 */
package com.android.mcm.interrupterconfig

object NoOpActionInvoker : () -> Unit {
    override fun invoke() {
        invokeNoOp()
    }

    fun invokeNoOp() {
        NoOpAction.doNothing()
    }
}
