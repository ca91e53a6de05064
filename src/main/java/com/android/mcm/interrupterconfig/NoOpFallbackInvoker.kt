/*
 * Singleton whose invoke() calls NoOpFallbackAction.doNothingFallback() through
 * invokeDoNothingFallback(), producing no effect.
 */
package com.android.mcm.interrupterconfig

object NoOpFallbackInvoker : () -> Unit {
    override fun invoke() {
        invokeDoNothingFallback()
    }

    fun invokeDoNothingFallback() {
        NoOpFallbackAction.doNothingFallback()
    }
}
