/*
 * Callback that writes the activity's relayDelay through bleService only when deviceInfo's
 * firmwareVersion is at least 1.1; version 1.0 leaves the device unchanged.
 */
package com.android.mcm.interrupterconfig

class VersionGatedRelayDelayAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendRelayDelayIfFirmwareAtLeast11()
    }

    fun sendRelayDelayIfFirmwareAtLeast11() {
        // Firmware below 1.1 skips the relay delay write without any notice.
        if (activity.deviceInfo.firmwareVersion() >= 1.1) {
            activity.bleService.writeRelayDelay(activity.relayDelay)
        }
    }
}
