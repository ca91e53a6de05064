/*
 * Rebuilds ControlActivity's startDate from startDateTimeParts, passing zoneLocal before zoneUtc,
 * and writes that string through bleService.writeStartDate.
 */
package com.android.mcm.interrupterconfig

class SendLocalDateAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendLocalDate()
    }

    fun sendLocalDate() {
        activity.startDate = activity.formatParts(
            activity.startDateTimeParts,
            activity.zoneLocal,
            activity.zoneUtc,
            activity.formatDate
        )
        activity.bleService.writeStartDate(activity.startDate)
    }
}
