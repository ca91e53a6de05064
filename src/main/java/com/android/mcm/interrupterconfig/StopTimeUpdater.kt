package com.android.mcm.interrupterconfig

internal class StopTimeUpdater(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = apply()

    fun apply() {
        val calendar = activity.calendar
        val zoneLocal = activity.zoneLocal
        val zoneUtc = activity.zoneUtc
        val formatTime = activity.formatTime

        // Mirrors the date path but uses formatTime; the result is also saved as endTimeKey.
        activity.stopTime = ControlActivity.combineDateTime(activity, calendar, zoneLocal, zoneUtc, formatTime)

        activity.bleService.writeStopTime(activity.stopTime)
    }
}
