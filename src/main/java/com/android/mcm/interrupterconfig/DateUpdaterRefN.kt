package com.android.mcm.interrupterconfig

/**
 * Adapts sendOption to a plain () -> Unit callback with no extra logic.
 */
internal class DateUpdaterRefN(private val action: SendOptionAction) : () -> Unit {

    override operator fun invoke() = run()

    fun run() = action.sendOption()
}
