/*
 * Callback that recomputes stopTime with combineDateTime from the activity's calendar, both zones
 * and formatTime. It assigns the result to the activity and then writes that value through
 * bleService.
 */
package com.android.mcm.interrupterconfig

internal class StopTimeUpdater(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = apply()

    fun apply() {
        // Mirrors the date path but uses formatTime; the result is also saved as endTimeKey.
        activity.stopTime = ControlActivity.combineDateTime(
            activity, activity.calendar, activity.zoneLocal, activity.zoneUtc, activity.formatTime
        )

        activity.bleService.writeStopTime(activity.stopTime)
    }
}
