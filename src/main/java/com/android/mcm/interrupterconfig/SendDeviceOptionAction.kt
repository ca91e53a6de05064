package com.android.mcm.interrupterconfig

class SendDeviceOptionAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendDeviceOption()
    }

    fun sendDeviceOption() {
        // Writes the stored stopDate unchanged; no formatting or zone conversion happens here.
        activity.bleService.writeStopDate(activity.stopDate)
    }
}
