/*
 * Provides a zero-argument function that does nothing and returns Unit.
 */
package com.android.mcm.interrupterconfig

internal object NoOpAction2 : () -> Unit {

    override operator fun invoke() = doNothing()

    fun doNothing() = Unit
}
