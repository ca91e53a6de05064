/*
 * When called, saves the activity's form fields to the private "fieldPrefJpl" preferences file and
 * then shows a confirmation toast. It writes only when the activity reports a valid form. The
 * editor collects the dates and times, the cycle lengths, the night latch, the relay values, the
 * GPS settings, seven weekday flags and a date-time value, then commits them all together in one
 * apply. A NullPointerException thrown before apply stops that commit, so none of the values
 * staged by that call are saved.
 */
package com.android.mcm.interrupterconfig

import android.content.Context
import android.util.Log
import android.widget.Toast

internal class SaveJplPrefsAction(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = save()

    fun save() {
        // If the form is invalid, the method returns quietly: nothing is written and no message is
        // shown.
        if (activity.isFormValid) {
            // This file name differs from the one the Th save uses, so the two sets of values
            // never overwrite each other even though many key names match.
            val prefs = activity.getSharedPreferences("fieldPrefJpl", Context.MODE_PRIVATE)

            val editor = prefs.edit()

            try {
                editor.putString("startDateKey", activity.startDate)
                editor.putString("endDateKey", activity.stopDate)
                editor.putString("startTimeKey", activity.startTime)
                editor.putString("endTimeKey", activity.stopTime)
                editor.putInt("onCycleKey", activity.onCycle)
                editor.putInt("offCycleKey", activity.offCycle)
                // The night latch is converted with toInt and stored as an Int, so any reader must
                // use getInt for this key.
                editor.putInt("nightLatchKey", activity.nightLatch.toInt())
                editor.putInt("uuidRelayKey", activity.uuidRelay)
                editor.putInt("RelayDelayKey", activity.relayDelay)
                editor.putInt("gpsSyncKey", activity.gpsSync)
                editor.putInt("gpsRtcModeKey", activity.gpsRtcMode)
                // Week days are stored Sunday first
                editor.putInt("sundayKey", activity.weekDays[0])
                // weekDays must hold at least seven entries, indexed 0 through 6.
                editor.putInt("mondayKey", activity.weekDays[1])
                editor.putInt("tuesdayKey", activity.weekDays[2])
                editor.putInt("wednesdayKey", activity.weekDays[3])
                editor.putInt("thursdayKey", activity.weekDays[4])
                editor.putInt("fridayKey", activity.weekDays[5])
                editor.putInt("saturdayKey", activity.weekDays[6])
                // The date-time value is stored under the literal key "2A26", so any reader must
                // use that exact string.
                editor.putInt("2A26", activity.dateTime)

                // apply commits every staged value at once and writes to disk asynchronously; no
                // value reaches the file before this call.
                editor.apply()
                Toast.makeText(activity.context, "Saved values...", Toast.LENGTH_SHORT).show()
            } catch (ex: NullPointerException) {
                editor.clear()
                // Unlike the Th save, a failure is only logged.
                Log.e(activity.TAG, "SAVE ERROR: " + ex.message)
            }

        }
    }
}
