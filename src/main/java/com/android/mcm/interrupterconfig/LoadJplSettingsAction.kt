/*
 * Restores JPL settings saved in the private "fieldPrefJpl" preferences into ControlActivity
 * fields, then asks the activity for its next BLE write and shows a toast. Every key is read
 * first, before anything is checked. Only the four date and time strings decide whether anything
 * is applied. If any of them is absent, the method toasts and returns without touching the
 * activity.
 */
package com.android.mcm.interrupterconfig

import android.content.Context
import android.widget.Toast

class LoadJplSettingsAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        loadJplSettings()
    }

    fun loadJplSettings() {
        val sharedPrefs = activity.getSharedPreferences("fieldPrefJpl", Context.MODE_PRIVATE)
        val strStDate = sharedPrefs.getString("startDateKey", null)
        val strEndDate = sharedPrefs.getString("endDateKey", null)
        val strStTime = sharedPrefs.getString("startTimeKey", null)
        val strEndTime = sharedPrefs.getString("endTimeKey", null)
        // Numeric keys default to 0, so a missing integer never blocks loading; only the strings
        // are checked below.
        val intOnCycle = sharedPrefs.getInt("onCycleKey", 0)
        val intOffCycle = sharedPrefs.getInt("offCycleKey", 0)
        val intNightLatch = sharedPrefs.getInt("nightLatchKey", 0)
        val intRelaySelect = sharedPrefs.getInt("uuidRelayKey", 0)
        val intRelayDelay = sharedPrefs.getInt("RelayDelayKey", 0)
        val intGpsSync = sharedPrefs.getInt("gpsSyncKey", 0)
        val intGpsRtc = sharedPrefs.getInt("gpsRtcModeKey", 0)

        val intSunday = sharedPrefs.getInt("sundayKey", 0)
        val intMonday = sharedPrefs.getInt("mondayKey", 0)
        val intTuesday = sharedPrefs.getInt("tuesdayKey", 0)
        val intWednesday = sharedPrefs.getInt("wednesdayKey", 0)
        val intThursday = sharedPrefs.getInt("thursdayKey", 0)
        val intFriday = sharedPrefs.getInt("fridayKey", 0)
        val intSaturday = sharedPrefs.getInt("saturdayKey", 0)

        if (strStDate == null || strEndDate == null || strStTime == null || strEndTime == null) {
            Toast.makeText(activity.context, "No values saved to load...", Toast.LENGTH_SHORT).show()
            return
        }

        // Converts saved days to an array of bytes.
        val daysTmp = byteArrayOf(
            intSunday.toByte(),
            intMonday.toByte(),
            intTuesday.toByte(),
            intWednesday.toByte(),
            intThursday.toByte(),
            intFriday.toByte(),
            intSaturday.toByte()
        )
        // Any nonzero stored mode maps to flag 0x02 and only 0 stays 0x00, so a stored 1 or 5 both
        // become 0x02.
        val tmpIntRtc: Byte = if (intGpsRtc == 0) 0x00 else 0x02

        activity.startDate = strStDate
        activity.stopDate = strEndDate
        activity.startTime = strStTime
        activity.stopTime = strEndTime
        activity.onCycle = intOnCycle
        activity.offCycle = intOffCycle
        // toByte keeps only the low 8 bits, so a stored 300 would become 44.
        activity.nightLatch = intNightLatch.toByte()
        activity.relayOn = intRelaySelect.toByte()
        activity.relayDelay = intRelayDelay
        activity.gpsSync = intGpsSync
        activity.rtcGpsFlag = tmpIntRtc
        activity.dayOfWeekBytes = daysTmp

        // Called only after every field above has been assigned.
        activity.doBleNextWrite()
        Toast.makeText(activity.context, "Loaded values...", Toast.LENGTH_SHORT).show()
    }
}
