package com.android.mcm.interrupterconfig

class SendSettingAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendSetting()
    }

    fun sendSetting() {
        // Writes the current startDate unchanged; no formatting or zone conversion happens here.
        activity.bleService.writeStartDate(activity.startDate)
    }
}
