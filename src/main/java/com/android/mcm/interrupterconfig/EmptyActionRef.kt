/*
 * Forwards each call to EmptyAction.doNothing, so calling it has no effect.
 */
package com.android.mcm.interrupterconfig

internal object EmptyActionRef : () -> Unit {

    override operator fun invoke() = run()

    fun run() = EmptyAction.doNothing()
}
