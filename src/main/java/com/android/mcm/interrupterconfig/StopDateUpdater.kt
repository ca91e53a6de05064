/*
 * Callback that recomputes the activity's stopDate with combineDateTime from its calendar, its
 * local and UTC zones and its date format. It assigns the result to the activity and then writes
 * that same value through bleService.
 */
package com.android.mcm.interrupterconfig

internal class StopDateUpdater(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = apply()

    /**
     * Rebuilds the stop date with the date format and sends it to the device.
     */
    fun apply() {
        // Stored on the activity before sending because the save actions read stopDate from there.
        activity.stopDate = ControlActivity.combineDateTime(
            activity, activity.calendar, activity.zoneLocal, activity.zoneUtc, activity.formatDate
        )

        activity.bleService.writeStopDate(activity.stopDate)
    }
}
