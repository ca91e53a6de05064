/*
 * When called, sends the activity's current GPS RTC mode through its Bluetooth service, converted
 * with toByte, which keeps only the low eight bits.
 */
package com.android.mcm.interrupterconfig

internal class GpsRtcModeUpdater(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = apply()

    fun apply() {
        activity.bleService.writeGpsRtc(activity.gpsRtcMode.toByte())
    }
}
