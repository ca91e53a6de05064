/*
 * Forwards each call to NoOpAction2.doNothing, so calling it has no effect.
 */
package com.android.mcm.interrupterconfig

internal object NoOpRef : () -> Unit {

    override operator fun invoke() = run()

    fun run() = NoOpAction2.doNothing()
}
