/*
 * Callback that writes the activity's relayOn to the relay selector only when deviceInfo reports
 * firmware 1.1 or later; for example, version 1.0 sends nothing.
 */
package com.android.mcm.interrupterconfig

class VersionGatedRelayAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendRelayIfFirmwareAtLeast11()
    }

    fun sendRelayIfFirmwareAtLeast11() {
        // Firmware below 1.1 gets no relay selector write, and the caller is not told.
        if (activity.deviceInfo.firmwareVersion() >= 1.1) {
            activity.bleService.writeRelaySelector(activity.relayOn)
        }
    }
}
