package com.android.mcm.interrupterconfig

class SendScheduleAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendSchedule()
    }

    fun sendSchedule() {
        // Sends startTime as stored, with no zone conversion, unlike SendLocalTimeAction.
        activity.bleService.writeStartTime(activity.startTime)
    }
}
