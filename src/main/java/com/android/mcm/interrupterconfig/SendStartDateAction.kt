/*
 * Callback that sends the activity's startDate through its bleService; invoke and sendStartDate do
 * the same thing.
 */
package com.android.mcm.interrupterconfig

class SendStartDateAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendStartDate()
    }

    fun sendStartDate() {
        // Writes the current startDate unchanged; no formatting or zone conversion happens here.
        activity.bleService.writeStartDate(activity.startDate)
    }
}
