/*
 * Callback sending the activity's startTime through its bleService, read at call time; invoke and
 * sendStartTime are equivalent.
 */
package com.android.mcm.interrupterconfig

class SendStartTimeAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendStartTime()
    }

    fun sendStartTime() {
        // Sends startTime as stored, with no zone conversion, unlike SendLocalTimeAction.
        activity.bleService.writeStartTime(activity.startTime)
    }
}
