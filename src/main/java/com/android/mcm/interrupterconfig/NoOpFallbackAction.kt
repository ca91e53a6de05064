/*
 * Singleton callback that does nothing when invoked, separate from NoOpAction.
 */
package com.android.mcm.interrupterconfig

object NoOpFallbackAction : () -> Unit {
    override fun invoke() {
        doNothingFallback()
    }

    fun doNothingFallback() {
        // Do nothing.
    }
}
