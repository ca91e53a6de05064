/*
 * Singleton function object whose invoke() and doNothing() both have no effect.
 */
package com.android.mcm.interrupterconfig

object NoOpAction : () -> Unit {
    override fun invoke() {
        doNothing()
    }

    fun doNothing() {
        // Do nothing.
    }
}
