/*
 * Callback sending the activity's stopTime through bleService at call time; invoke and
 * sendStopTime are equivalent and validate nothing.
 */
package com.android.mcm.interrupterconfig

class SendStopTimeAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendStopTime()
    }

    fun sendStopTime() {
        // Writes the stored stopTime unchanged; no formatting or zone conversion happens here.
        activity.bleService.writeStopTime(activity.stopTime)
    }
}
