/*
 * Each invocation reads the activity's startDate at call time, so edits made after construction
 * are sent.
 */
package com.android.mcm.interrupterconfig

/**
 * Delegates to sendStartDate, which writes startDate without zone conversion.
 */
class SendStartDateInvoker(private val action: SendStartDateAction) : () -> Unit {
    override fun invoke() {
        invokeSendStartDate()
    }

    fun invokeSendStartDate() {
        action.sendStartDate()
    }
}
