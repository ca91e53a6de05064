/*
 * Callback sending the activity's stopDate through bleService as it stands at call time; invoke
 * and sendStopDate are equivalent.
 */
package com.android.mcm.interrupterconfig

class SendStopDateAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendStopDate()
    }

    fun sendStopDate() {
        // Writes the stored stopDate unchanged; no formatting or zone conversion happens here.
        activity.bleService.writeStopDate(activity.stopDate)
    }
}
