/*
 * Rebuilds ControlActivity's startTime from startDateTimeParts with formatTime, passing zoneLocal
 * before zoneUtc, then writes it via bleService.writeStartTime.
 */
package com.android.mcm.interrupterconfig

class SendLocalTimeAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        sendLocalTime()
    }

    fun sendLocalTime() {
        activity.startTime = activity.formatParts(
            activity.startDateTimeParts,
            activity.zoneLocal,
            activity.zoneUtc,
            activity.formatTime
        )
        activity.bleService.writeStartTime(activity.startTime)
    }
}
