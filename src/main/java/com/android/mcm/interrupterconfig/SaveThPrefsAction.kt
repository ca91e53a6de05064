/*
 * When called with a valid form, saves a smaller set of the activity's fields to the private
 * "fieldPrefTh" file and shows a toast. It stores the dates and times, the cycle lengths, the
 * night latch and uuidRelay, but no GPS, weekday or date-time values.
 */
package com.android.mcm.interrupterconfig

import android.content.Context
import android.widget.Toast

internal class SaveThPrefsAction(private val activity: ControlActivity) : () -> Unit {

    override operator fun invoke() = save()

    fun save() {
        // If the form is invalid, nothing is saved and no toast appears.
        if (activity.isFormValid) {
            val prefs = activity.getSharedPreferences("fieldPrefTh", Context.MODE_PRIVATE)

            val editor = prefs.edit()

            try {
                editor.putString("startDateKey", activity.startDate)
                editor.putString("endDateKey", activity.stopDate)
                editor.putString("startTimeKey", activity.startTime)
                editor.putString("endTimeKey", activity.stopTime)
                editor.putInt("onCycleKey", activity.onCycle)
                editor.putInt("offCycleKey", activity.offCycle)
                editor.putInt("nightLatchKey", activity.nightLatch.toInt())
                editor.putInt("uuidRelayKey", activity.uuidRelay)

                // All staged values reach the file together here, and only if every read above
                // succeeded.
                editor.apply()
                Toast.makeText(activity.context, "Saved values...", Toast.LENGTH_SHORT).show()
            } catch (ex: NullPointerException) {
                // The error is shown to the user in a toast. Because apply was not reached, none
                // of the values staged in this call are saved.
                Toast.makeText(activity.context, "SAVE ERROR: " + ex.message, Toast.LENGTH_SHORT)
                        .show()
            }

        }
    }
}
