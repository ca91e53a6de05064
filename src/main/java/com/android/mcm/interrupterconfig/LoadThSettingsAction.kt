/*
 * Restores TH settings from the private "fieldPrefTh" preferences into ControlActivity. It covers
 * a subset of the JPL loader's fields: dates, times, on/off cycles, night latch and relay
 * selection. When any of the four strings is missing it only shows a toast. Otherwise it assigns
 * the fields, requests the next BLE write and toasts.
 */
package com.android.mcm.interrupterconfig

import android.content.Context
import android.widget.Toast

class LoadThSettingsAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        loadThSettings()
    }

    fun loadThSettings() {
        val sp = activity.getSharedPreferences("fieldPrefTh", Context.MODE_PRIVATE)
        val strStDate = sp.getString("startDateKey", null)
        val strEndDate = sp.getString("endDateKey", null)
        val strStTime = sp.getString("startTimeKey", null)
        val strEndTime = sp.getString("endTimeKey", null)
        val intOnCycle = sp.getInt("onCycleKey", 0)
        val intOffCycle = sp.getInt("offCycleKey", 0)
        val intNightLatch = sp.getInt("nightLatchKey", 0)
        val intRelaySelect = sp.getInt("uuidRelayKey", 0)

        if (strStDate == null || strEndDate == null || strStTime == null || strEndTime == null) {
            Toast.makeText(activity.context, "No save data found for this device", Toast.LENGTH_SHORT).show()
        } else {
            activity.startDate = strStDate
            activity.stopDate = strEndDate
            activity.startTime = strStTime
            activity.stopTime = strEndTime
            activity.onCycle = intOnCycle
            activity.offCycle = intOffCycle
            // toByte keeps the low 8 bits, so out-of-range stored values wrap; for example, 256
            // becomes 0.
            activity.nightLatch = intNightLatch.toByte()
            activity.relayOn = intRelaySelect.toByte()

            activity.doBleNextWrite()
            Toast.makeText(activity.context, "Loaded values...", Toast.LENGTH_SHORT).show()
        }
    }
}
