package com.android.mcm.interrupterconfig

/**
 * Delegates to sendSchedule, which writes startTime without zone conversion.
 */
class ScheduleInvoker(private val action: SendScheduleAction) : () -> Unit {
    override fun invoke() {
        invokeSchedule()
    }

    fun invokeSchedule() {
        action.sendSchedule()
    }
}
