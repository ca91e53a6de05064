package com.android.mcm.interrupterconfig

class SendOptionAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendOption()
    }

    fun sendOption() {
        // Writes the stored stopTime unchanged; no formatting or zone conversion happens here.
        activity.bleService.writeStopTime(activity.stopTime)
    }
}
