package com.android.mcm.interrupterconfig

import android.app.Activity
import android.content.Context
import com.android.mcm.interrupterconfig.ble.BleServiceConnection
import com.android.mcm.interrupterconfig.ble.BluetoothLeService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimeZone

/**
 * Device screen for one TH100A or JPL100.
 */
class ControlActivity : Activity() {
    val TAG = "ControlActivity"
    val context: Context by lazy { this }
    val mContext: Context by lazy { this }
    val zoneLabel = TAG

    var readType = 0
    private var sequencing = false
    var timer = Timer()

    var startDate = ""
    var stopDate = ""
    var startTime = ""
    var stopTime = ""
    val startDateTimeParts get() = "$startDate $startTime"
    val stopDateTimeParts get() = "$stopDate $stopTime"
    val zoneLocal: TimeZone = TimeZone.getDefault()
    val zoneUtc: TimeZone = TimeZone.getTimeZone("UTC")
    val formatDate = SimpleDateFormat("M/d/yy", Locale.US)
    val formatTime = SimpleDateFormat("H:mm", Locale.US)
    val calendar: Calendar = Calendar.getInstance()

    var onCycle = 0
    var offCycle = 0
    var relayDelay = 0
    var gpsSync = 0
    var nightLatch: Byte = 0
    var relayOn: Byte = 0
    val uuidRelay get() = relayOn.toInt()
    var rtcGpsFlag: Byte = 0
    val gpsRtcMode get() = rtcGpsFlag.toInt()
    var dayOfWeekBytes = ByteArray(7)
    val weekDays get() = IntArray(7) { dayOfWeekBytes[it].toInt() }
    var dateTime = 0
    val isFormValid get() = false

    val deviceInfo = DeviceInfo()
    val bleService by lazy { BleEventHandler() }

    class DeviceInfo {
        fun firmwareVersion() = BluetoothLeService.firmwareVersion
    }

    inner class BleEventHandler : BleServiceConnection()

    fun setReadSequencing(value: Boolean) {
        sequencing = value
    }

    fun isReadSequencing() = sequencing

    fun doBleNextRead() {
    }

    fun doBleNextWrite() {
    }

    fun formatParts(parts: String, fromZone: TimeZone, toZone: TimeZone, format: SimpleDateFormat): String {
        return parts
    }

    companion object {
        fun combineDateTime(
            activity: ControlActivity,
            calendar: Calendar,
            zoneFrom: TimeZone,
            zoneTo: TimeZone,
            format: SimpleDateFormat
        ): String {
            return activity.formatParts(activity.stopDateTimeParts, zoneFrom, zoneTo, format)
        }
    }
}
