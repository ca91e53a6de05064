package com.android.mcm.interrupterconfig

internal class StopDateUpdater(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = apply()

    /**
     * Rebuilds the stop date with the date format and sends it to the device.
     */
    fun apply() {
        val calendar = activity.calendar
        val zoneLocal = activity.zoneLocal
        val zoneUtc = activity.zoneUtc
        val formatDate = activity.formatDate

        // Stored on the activity before sending because the save actions read stopDate from there.
        activity.stopDate = ControlActivity.combineDateTime(activity, calendar, zoneLocal, zoneUtc, formatDate)

        activity.bleService.writeStopDate(activity.stopDate)
    }
}
