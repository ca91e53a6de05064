/*
 * Ends a night-latch read only when readType is 12. It resets readType to 0, turns read sequencing
 * off, requests the next BLE write, cancels the timer and logs the new state.
 */
package com.android.mcm.interrupterconfig

import android.util.Log

class NightLatchStopHandler(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        handleNightLatchStop()
    }

    fun handleNightLatchStop() {
        if (activity.readType == 12) {
            activity.readType = 0
            activity.setReadSequencing(false)
            activity.doBleNextWrite()
            activity.timer.cancel()
            Log.i(activity.TAG, "In Night Latch stop read as TH100 next read " +
                "should be NONE " + activity.readType + ", " +
                "Sequence false " + activity.isReadSequencing() + " ")
        }
    }
}
