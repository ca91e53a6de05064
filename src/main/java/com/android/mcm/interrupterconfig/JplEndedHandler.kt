/*
 * Reacts to a JPL-ended event through state shared on ControlActivity. Only when readType is 15
 * does it reset readType to 0, stop read sequencing and request the next BLE read. It then
 * rebuilds the start and stop date and time strings from the stored date-time parts, requests the
 * next BLE write and cancels the timer.
 */
package com.android.mcm.interrupterconfig

import android.util.Log

class JplEndedHandler(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        handleJplEnded()
    }

    fun handleJplEnded() {
        if (activity.readType == 15) {
            Log.i(activity.TAG, "Ended up in JPL")
            activity.readType = 0
            activity.setReadSequencing(false)
            activity.doBleNextRead()
            // All four strings pass zoneUtc before zoneLocal, the opposite order from the send
            // actions.
            activity.startDate = activity.formatParts(
                activity.startDateTimeParts,
                activity.zoneUtc,
                activity.zoneLocal,
                activity.formatDate
            )
            activity.stopDate = activity.formatParts(
                activity.stopDateTimeParts,
                activity.zoneUtc,
                activity.zoneLocal,
                activity.formatDate
            )
            activity.startTime = activity.formatParts(
                activity.startDateTimeParts,
                activity.zoneUtc,
                activity.zoneLocal,
                activity.formatTime
            )
            activity.stopTime = activity.formatParts(
                activity.stopDateTimeParts,
                activity.zoneUtc,
                activity.zoneLocal,
                activity.formatTime
            )
            activity.doBleNextWrite()
            activity.timer.cancel()
        } else {
            // Any other readType is replaced by 10, not left unchanged.
            activity.readType = 10
        }
    }
}
