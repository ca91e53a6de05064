/*
 * Drives one device screen over Bluetooth LE. A BleEventHandler bound to the service reports
 * connection stages, read values and write replies back into this activity, which keeps the
 * device's settings in plain fields and mirrors them to the form. Reading runs as a chain keyed by
 * readType: each parsed reply calls readNext, which requests the next characteristic until the
 * device type's last step. Writing runs as a chain keyed by writeType over writeSteps: each reply,
 * or each step that sends nothing, calls onWriteDone to send the next one. Both chains share the
 * setting fields, the Calendar and the date/time formats, and onCreate must set the device name
 * before isJpl or writeSteps is first read.
 */
package com.android.mcm.interrupterconfig

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import android.mcm.com.jrapp.R
import com.android.mcm.interrupterconfig.ble.BleDataUtils
import com.android.mcm.interrupterconfig.ble.BleDeviceConfig
import com.android.mcm.interrupterconfig.ble.BleServiceConnection
import com.android.mcm.interrupterconfig.ble.BluetoothLeService
import com.android.mcm.interrupterconfig.utils.MessageLauncher
import com.android.mcm.interrupterconfig.utils.SelectionActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone

/**
 * Device screen for one TH100A or JPL100, opened from MainActivity's list with the device's name,
 * address and serial. It connects, discovers and reads the device's values in one chain of reads,
 * and writes them back in one chain of writes (Set, Load). A JPL100 keeps its dates and times in
 * UTC; the screen shows and takes them in local time.
 */
class ControlActivity : Activity() {
    val TAG = "ControlActivity"
    /**
     * Both lazies return this activity, so lambdas and objects inside the class can name it
     * without a qualified this.
     */
    val context: Context by lazy { this }
    private val activity by lazy { this }

    /**
     * Filled from the launching Intent's bundle in onCreate; serialNumber is replaced by the
     * serial the read chain gets.
     */
    private var deviceName = ""
    private var deviceAddress = ""
    private var serialNumber = ""
    /**
     * Every JPL100/TH100A branch compares the exact name, so any other name takes the TH100A path.
     */
    private val isJpl
        get() = deviceName == "JPL100"

    /**
     * The next read of the chain: 1 serial, 2 battery, 3 firmware, 4 clock, 5 start date, 6 stop
     * date, 7 start time, 8 stop time, 9 on cycle, 10 off cycle, 11 night latch; a TH100A ends at
     * 12. A JPL100 goes on with 12 days of week, 13 GPS/RTC mode and resync, 14 relay and relay
     * delay, and ends at 15. 0 means no chain.
     */
    var readType = 0
    /**
     * True while the read chain runs; parseReadValue asks for the next read only while it is set,
     * and the timeout task tests it before failing the chain.
     */
    private var sequencing = false
    /**
     * Step of the write chain (1 to 12), or of the clock writes (RTC_TIME, RTC_READ); 0 when none
     * is running.
     */
    private var writeType = 0
    /**
     * Times the read chain out; the chain's end cancels it. A cancelled Timer can't be reused, so
     * each chain gets a new one.
     */
    var timer = Timer()

    /**
     * Start and stop as the form shows them: dates "MM/dd/yy", times "HH:mm". The read chain fills
     * them from BCD bytes, isFormValid fills them from the form, and showValues copies them into
     * the fields.
     */
    var startDate = ""
    var stopDate = ""
    var startTime = ""
    var stopTime = ""
    /**
     * "MM/dd/yy HH:mm" of the start and of the stop, taken before a JPL100 conversion changes the
     * dates and times one by one.
     */
    var startDateTimeParts = ""
    var stopDateTimeParts = ""
    /**
     * Zones for the JPL100 conversions: the device side is UTC, the screen side the phone's
     * default zone when the activity is built.
     */
    val zoneLocal: TimeZone = TimeZone.getDefault()
    val zoneUtc: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * formatParts and combineDateTime set the timeZone of the format they are passed on every
     * call, so these formats keep whatever zone the last conversion left; calendar is likewise
     * overwritten by each conversion.
     */
    val formatDate = SimpleDateFormat("MM/dd/yy", Locale.US)
    val formatTime = SimpleDateFormat("HH:mm", Locale.US)
    val calendar: Calendar = Calendar.getInstance()

    /**
     * Cycles, resync and relay delay come from the device as unsigned big-endian numbers; night
     * latch and relay are one byte each, where 1 means on.
     */
    var onCycle = 0
    var offCycle = 0
    var relayDelay = 0
    var gpsSync = 0
    var nightLatch: Byte = 0
    var relayOn: Byte = 0
    val uuidRelay
        get() = relayOn.toInt()
    /**
     * The GPS/RTC mode as the JPL100 loader keeps it: 0x02 for mode 01 (GPS), 0x00 for mode 02
     * (RTC). gpsRtcMode gives it as 1 or 0, what the saver stores and the GPS/RTC write takes.
     */
    var rtcGpsFlag: Byte = 0
    val gpsRtcMode
        get() = if (rtcGpsFlag.toInt() == 0) 0 else 1
    /**
     * One byte per day, Sunday first, 1 when the day is on.
     */
    var dayOfWeekBytes = ByteArray(7)
    /**
     * The same seven 0/1 values as dayOfWeekBytes, as Ints, Sunday first.
     */
    val weekDays
        get() = IntArray(7) { dayOfWeekBytes[it].toInt() }
    var dateTime = 0

    /**
     * Checks the form in the formats the write helpers take: dates M/D/YY, times H:MM (24 h),
     * whole numbers for the cycles and, on a JPL100, the resync and the relay delay. A valid form
     * is stored, normalised, in the values that Save and Set send; otherwise the first invalid
     * field is kept in invalidField.
     */
    val isFormValid: Boolean
        get() {
            // Every field is parsed before any is judged, so the checks below only read these
            // results.
            val start = normalizeDate(startDateEdit.text.toString())
            val stop = normalizeDate(stopDateEdit.text.toString())
            val startAt = normalizeTime(startTimeEdit.text.toString())
            val stopAt = normalizeTime(stopTimeEdit.text.toString())
            val on = onCycleEdit.text.toString().toIntOrNull()
            val off = offCycleEdit.text.toString().toIntOrNull()
            // On a TH100A the kept gpsSync and relayDelay are used, so those two checks never fail
            // there.
            val resync = if (isJpl) gpsSyncEdit.text.toString().toIntOrNull() else gpsSync
            val delay = if (isJpl) relayDelayEdit.text.toString().toIntOrNull() else relayDelay
            // Checked in form order, so only the first bad field is reported: a bad start date and
            // a bad off cycle report just the start date. Example: "1/5/24" passes as "01/05/24",
            // and "13/5/24" fails.
            invalidField = when {
                start == null -> startDateEdit
                stop == null -> stopDateEdit
                startAt == null -> startTimeEdit
                stopAt == null -> stopTimeEdit
                on == null -> onCycleEdit
                off == null -> offCycleEdit
                resync == null -> gpsSyncEdit
                delay == null -> relayDelayEdit
                else -> null
            }
            // Values are stored only when every field passes, so an invalid form leaves the last
            // read, loaded or valid values untouched; the !! hold because the when above found
            // none null.
            if (invalidField == null) {
                startDate = start!!
                stopDate = stop!!
                startTime = startAt!!
                stopTime = stopAt!!
                onCycle = on!!
                offCycle = off!!
                gpsSync = resync!!
                relayDelay = delay!!
                nightLatch = if (nightLatchCheck.isChecked) 1 else 0
            }
            return invalidField == null
        }
    /**
     * Set by each isFormValid evaluation and null when the form passed; setDeviceValues gives it
     * focus.
     */
    private var invalidField: EditText? = null

    val deviceInfo = DeviceInfo()
    /**
     * Built on first use; as an inner class it reads and sets this activity's fields from the
     * service's callbacks.
     */
    val bleService by lazy { BleEventHandler() }

    /**
     * What the service knows of the connected device.
     */
    class DeviceInfo {
        /**
         * The version the service parsed from the last firmware (2A26) read, 0.0 before any.
         */
        fun firmwareVersion() = BluetoothLeService.getInstance()?.getFirmwareVersion() ?: 0.0
    }

    /**
     * These view lookups are lazy and must not be read before setContentView in onCreate.
     */
    private val statusBar by lazy {
        ConnectionStatusBar(
            activity,
            findViewById<View>(R.id.textProgress) as TextView,
            findViewById<View>(R.id.progressBar) as ProgressBar,
            findViewById<View>(R.id.layoutStatus) as ConstraintLayout
        )
    }
    private val batteryImage by lazy { findViewById<View>(R.id.imageBattery) as ImageView }
    private val batteryText by lazy { findViewById<View>(R.id.textBattery) as TextView }
    private val firmwareText by lazy { findViewById<View>(R.id.textFirmware) as TextView }
    private val clockText by lazy { findViewById<View>(R.id.textClock) as TextView }
    private val startDateEdit by lazy { findViewById<View>(R.id.editStartDate) as CustomEditText }
    private val stopDateEdit by lazy { findViewById<View>(R.id.editStopDate) as CustomEditText }
    private val startTimeEdit by lazy { findViewById<View>(R.id.editStartTime) as CustomEditText }
    private val stopTimeEdit by lazy { findViewById<View>(R.id.editStopTime) as CustomEditText }
    private val onCycleEdit by lazy { findViewById<View>(R.id.editOnCycle) as CustomEditText }
    private val offCycleEdit by lazy { findViewById<View>(R.id.editOffCycle) as CustomEditText }
    /**
     * The six schedule fields share the listener and the gray, white and orange coloring; the
     * night latch, resync and relay delay controls are only enabled and disabled.
     */
    private val scheduleEdits by lazy {
        listOf(startDateEdit, stopDateEdit, startTimeEdit, stopTimeEdit, onCycleEdit, offCycleEdit)
    }
    private val nightLatchCheck by lazy { findViewById<View>(R.id.checkNightLatch) as CheckBox }
    private val jplLayout by lazy { findViewById<View>(R.id.layoutJpl) as LinearLayout }
    private val daysText by lazy { findViewById<View>(R.id.textDays) as TextView }
    private val gpsModeText by lazy { findViewById<View>(R.id.textGpsMode) as TextView }
    private val gpsSyncEdit by lazy { findViewById<View>(R.id.editGpsSync) as EditText }
    private val relayText by lazy { findViewById<View>(R.id.textRelay) as TextView }
    private val relayDelayEdit by lazy { findViewById<View>(R.id.editRelayDelay) as EditText }
    private val editButton by lazy { findViewById<View>(R.id.buttonEdit) as Button }
    private val colorWhite by lazy { ContextCompat.getColor(context, R.color.white) }
    private val colorLightGray by lazy { ContextCompat.getColor(context, R.color.lightgray) }
    private val colorLightOrange by lazy { ContextCompat.getColor(context, R.color.lightorange) }

    /**
     * Index order matches the values these names label: dayNames follows dayOfWeekBytes with
     * Sunday at 0, gpsModeNames is indexed by gpsRtcMode (0 RTC, 1 GPS), and relayNames by relay
     * off (0) or on (1). Selection results are matched back by these strings.
     */
    private val dayNames = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val gpsModeNames = arrayOf("RTC", "GPS")
    private val relayNames = arrayOf("Off", "On")
    private var editMode = false
    // True while a message or selection screen is up, so that the pause it causes keeps the link.
    private var actionInProgress = false

    /**
     * Each wraps a handler built with this activity and is created on its first call.
     */
    private val nightLatchStop by lazy { NightLatchStopInvoker(NightLatchStopHandler(this)) }
    private val jplEnded by lazy { JplEndedInvoker(JplEndedHandler(this)) }
    private val saveTh by lazy { SaveThPrefsRef(SaveThPrefsAction(this)) }
    private val saveJpl by lazy { SaveJplPrefsRef(SaveJplPrefsAction(this)) }
    private val loadTh by lazy { LoadThSettingsInvoker(LoadThSettingsAction(this)) }
    private val loadJpl by lazy { LoadJplSettingsInvoker(LoadJplSettingsAction(this)) }

    /**
     * The write chain, step writeType - 1 for each writeType: the dates and times (a TH100A's as
     * entered, a JPL100's turned into UTC), the JPL100's relay, relay delay, GPS/RTC mode, resync
     * and days, which are no-ops on a TH100A, then the cycles and night latch.
     */
    private val writeSteps: List<() -> Unit> by lazy {
        // Built once, on first use, with the isJpl of that moment, so deviceName must already be
        // set. The cycles and night latch end both lists, so the last three writes are the same on
        // both devices.
        val common = listOf(
            { bleService.writeOnCycle(onCycle) },
            { bleService.writeOffCycle(offCycle) },
            { bleService.writeNightLatch(nightLatch) }
        )
        // Nine JPL100 steps plus the three common ones give 12, the same count as the TH100A's
        // four steps, five no-ops and three common ones, so writeType runs 1..12 on both.
        if (isJpl) {
            listOf(
                SendLocalDateInvoker(SendLocalDateAction(this)),
                SendLocalTimeInvoker(SendLocalTimeAction(this)),
                StopDateUpdaterRef(StopDateUpdater(this)),
                StopTimeUpdaterRef(StopTimeUpdater(this)),
                VersionGatedRelayInvoker(VersionGatedRelayAction(this)),
                VersionGatedRelayDelayInvoker(VersionGatedRelayDelayAction(this)),
                GpsRtcModeUpdaterRef(GpsRtcModeUpdater(this)),
                GpsSyncUpdaterRef(GpsSyncUpdater(this)),
                { bleService.writeDotw(dayOfWeekBytes) }
            ) + common
        } else {
            listOf(
                SendStartDateInvoker(SendStartDateAction(this)),
                SendStartTimeInvoker(SendStartTimeAction(this)),
                SendStopDateRef(SendStopDateAction(this)),
                SendStopTimeRef(SendStopTimeAction(this))
            ) + noOpSteps + common
        }
    }

    // The TH100A's steps for the JPL100's relay, relay delay, GPS/RTC mode, resync and days
    private val noOpSteps = listOf(NoOpFallbackInvoker, NoOpFallbackAction, NoOpRef, EmptyActionRef, NoOpActionInvoker)

    /**
     * A step that sends nothing gets no reply, so the chain goes on at once: the no-op steps, and
     * the relay writes, which the device takes only from firmware 1.1.
     */
    private fun sendsNothing(step: () -> Unit) = when (step) {
        in noOpSteps -> true
        is VersionGatedRelayInvoker, is VersionGatedRelayDelayInvoker -> deviceInfo.firmwareVersion() < 1.1
        else -> false
    }

    /**
     * Edited fields turn orange; Back in a field leaves edit mode.
     */
    private val editFieldListener = object : CustomEditText.TextListener {
        // Fires on any text change, showValues' setText included; only in edit mode does it mark
        // the field, so values a read puts on screen stay gray.
        override fun onTextChanged(parent: CustomEditText?, s: CharSequence?, start: Int, before: Int, count: Int) {
            if (editMode && parent != null) {
                parent.setBackgroundColor(colorLightOrange)
            }
        }

        // Back pressed in a field while editing leaves edit mode and grays the fields that are
        // still white.
        override fun onBackPressed() {
            if (editMode) {
                toggleEditMode()
            }
        }
    }

    inner class BleEventHandler : BleServiceConnection() {

        override fun onBluetoothEnableRequired() {
            Log.i(TAG, "onBleInitializeBleNotEnabled")
            requestBluetoothEnable(activity)
        }

        /**
         * The device is registered with the service, as MainActivity does before connecting, then
         * connected.
         */
        override fun onInitialized() {
            super.onInitialized()
            Log.i(TAG, "onInitialized, connecting to $deviceAddress")
            // Stages follow the link: 0 on initialize, 1 on connect, 2 on discovery, 3 while
            // disconnecting.
            statusBar.setStage(0)
            isDeviceConnected(BleDeviceConfig(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress)))
            reconnect(deviceAddress)
        }

        override fun onConnected() {
            Log.i(TAG, "onBleConnectCompleteSuccess")
            statusBar.setStage(1)
            // The read chain starts only from onDiscoverSuccess, after this stage.
            sendMessageWithData(40, 600, 0, null, null)
        }

        override fun onDiscoverSuccess() {
            Log.i(TAG, "onBleDiscoverCompleteSuccess")
            statusBar.setStage(2)
            // Every successful discovery restarts the chain from the serial number, so a reconnect
            // after a pause reads everything again.
            startReading()
        }

        override fun onDisconnectStarted() {
            statusBar.show()
            statusBar.setStage(3)
        }

        override fun onDisconnected() {
            Log.i(TAG, "onBleDisconnectCompleteSuccess")
            statusBar.hide()
        }

        /**
         * Connect and discover errors come before any read chain starts, so only the status bar is
         * hidden and the message shown.
         */
        override fun onConnectError() {
            statusBar.hide()
            showError("Bluetooth Connect Error")
        }

        override fun onDiscoverError() {
            statusBar.hide()
            showError("Bluetooth Discover Error")
        }

        /**
         * A read error ends the chain the same way as the 30-second timeout.
         */
        override fun onReadError(text: String) {
            readFailed(text)
        }

        override fun onWriteError(text: String) {
            // With writeType at 0, doBleNextWrite does nothing and a later onWriteDone only runs
            // writeFinished, so the chain stops here.
            writeType = 0
            showError(text)
        }

        /**
         * Keeps the value read ("<uuid>#<hex>") and, while the chain runs, asks for the next one.
         * Returns 42 on success and 43 otherwise.
         */
        override fun parseReadValue(text: String): Int {
            // A text whose uuid or data can't be parsed returns 43 and leaves the chain waiting,
            // so only the timeout ends it.
            val uuid = BleDataUtils.parseUuidFromDataString(text) ?: return 43
            val bytes = BleDataUtils.parseDataFromDataString(text, uuid) ?: return 43
            when (uuid) {
                BleDeviceConfig.serialNumber.characteristicUuid -> {
                    serialNumber = getValueAfterSeparator(text)
                    setActionBarTitle()
                }
                // The battery value is the first byte, which goes through showBattery's bands.
                BleDeviceConfig.batteryPercent.characteristicUuid -> showBattery(bytes[0].toInt())
                // The firmware text is decoded from the raw bytes; the numeric version that gates
                // the relay writes comes from the service instead.
                BleDeviceConfig.firmware.characteristicUuid -> firmwareText.text = "Firmware ${String(bytes)}"
                // The clock is read at step 4 of the chain and again after a clock write; both
                // update only this text.
                BleDeviceConfig.rtcTimeRead.characteristicUuid -> clockText.text = formatClock(bytes)
                // Schedule values land in the fields, not the form; readFinished calls showValues
                // to put them on screen.
                BleDeviceConfig.startDate.characteristicUuid -> startDate = formatMdy(bytes)
                BleDeviceConfig.stopDate.characteristicUuid -> stopDate = formatMdy(bytes)
                BleDeviceConfig.startTime.characteristicUuid -> startTime = formatHm(bytes)
                BleDeviceConfig.stopTime.characteristicUuid -> stopTime = formatHm(bytes)
                BleDeviceConfig.onCycle.characteristicUuid -> onCycle = toInt(bytes)
                BleDeviceConfig.offCycle.characteristicUuid -> offCycle = toInt(bytes)
                BleDeviceConfig.nightLatch.characteristicUuid -> nightLatch = bytes[0]
                // copyOf(7) pads a short reply with zeros and drops bytes past seven, so indexing
                // by dayNames always has seven entries.
                BleDeviceConfig.daysOfWeek.characteristicUuid -> dayOfWeekBytes = bytes.copyOf(7)
                // A read byte of 1 becomes the 0x02 flag, so gpsRtcMode gives 1 and the screen
                // shows GPS; any other byte gives 0x00 and RTC.
                BleDeviceConfig.rtcGpsMode.characteristicUuid -> rtcGpsFlag = if (bytes[0].toInt() == 1) 0x02 else 0x00
                BleDeviceConfig.gpsResync.characteristicUuid -> gpsSync = toInt(bytes)
                BleDeviceConfig.relay.characteristicUuid -> relayOn = bytes[0]
                BleDeviceConfig.relayDelay.characteristicUuid -> relayDelay = toInt(bytes)
                else -> return 43
            }
            // readNext is given the uuid, not readType, so the GPS and relay replies can ask for
            // their follow-up reads without moving the chain.
            if (isReadSequencing()) {
                readNext(uuid)
            }
            return 42
        }

        /**
         * Each write reply moves the chain on. Returns 62.
         */
        override fun parseWriteResult(text: String): Int {
            // Every write reply, the clock writes included, goes through onWriteDone, which
            // decides by writeType what follows.
            Log.i(TAG, "onBleCharacteristicWriteCompleteSuccess $text")
            onWriteDone()
            return 62
        }
    }

    fun setReadSequencing(value: Boolean) {
        sequencing = value
    }

    fun isReadSequencing() = sequencing

    /**
     * Asks the device for the value of readType; does nothing for 0 or a type past the chain.
     */
    fun doBleNextRead() {
        // Types 12 to 14 are requested only on a JPL100, because a TH100A's chain ends when
        // readType reaches 12.
        bleService.apply {
            when (readType) {
                1 -> readSerialNumber()
                2 -> readBatteryPercent()
                3 -> readFirmware()
                4 -> readRtcTime()
                5 -> readStartDate()
                6 -> readStopDate()
                7 -> readStartTime()
                8 -> readStopTime()
                9 -> readOnCycle()
                10 -> readOffCycle()
                11 -> readNightLatch()
                12 -> readDotw()
                13 -> readGpsRtc()
                14 -> readRelaySelector()
            }
        }
    }

    /**
     * Sends the step of writeType and moves writeType on (0 after the last step); does nothing
     * when no write chain runs. The first step shows the values it sends and keeps the date/time
     * parts that the JPL100 conversion reads.
     */
    fun doBleNextWrite() {
        // writeType 0 and the clock codes RTC_TIME and RTC_READ lie outside 1..12, so they never
        // run a chain step here.
        if (writeType !in 1..writeSteps.size) {
            return
        }
        // Done once per chain, before the first step, so the form shows the values being sent and
        // the parts hold the entered start and stop before the JPL100 steps turn them into UTC.
        if (writeType == 1) {
            startDateTimeParts = "$startDate $startTime"
            stopDateTimeParts = "$stopDate $stopTime"
            showValues()
        }
        val step = writeSteps[writeType - 1]
        // writeType moves on before the step runs, so the step's reply, or the onWriteDone call
        // below, finds the next step. Example: at 12 the night latch is sent and writeType becomes
        // 0, so its reply ends in writeFinished.
        writeType = if (writeType < writeSteps.size) writeType + 1 else 0
        step()
        // A step that sends nothing continues at once: on a TH100A, after step 4's reply, the five
        // no-ops run through nested onWriteDone calls until step 10 sends the on cycle.
        if (sendsNothing(step)) {
            onWriteDone()
        }
    }

    /**
     * Turns "MM/dd/yy HH:mm" parts read in fromZone into format's field in toZone.
     */
    fun formatParts(parts: String, fromZone: TimeZone, toZone: TimeZone, format: SimpleDateFormat): String {
        // Example: the parts "01/05/24 23:30" read in a UTC-5 zone and turned into UTC give
        // "01/06/24" with formatDate and "04:30" with formatTime.
        return convertParts(parts, calendar, fromZone, toZone, format)
    }

    private fun startReading() {
        // readType starts at 1, so the first request is the serial number.
        readType = 1
        setReadSequencing(true)
        // Each chain gets its own 30-second timeout, and any timeout left from an earlier chain is
        // cancelled first so it can't end this one.
        timer.cancel()
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The task runs on the Timer's thread, so the failure is posted to the UI thread;
                // the sequencing check there skips a chain that readFailed already stopped.
                runOnUiThread { if (isReadSequencing()) readFailed("Device read timed out") }
            }
        }, 30000L)
        doBleNextRead()
    }

    /**
     * After the value just read: the GPS step reads the resync after the mode, the relay step the
     * relay delay after the relay; otherwise the chain moves on, a TH100A ending at 12 and a
     * JPL100 at 15, where its dates and times turn from UTC into local time.
     */
    private fun readNext(uuid: String) {
        // Example on a JPL100: the mode reply at readType 13 asks for the resync and keeps 13; the
        // resync reply falls to else and moves to 14, the relay reply asks for the delay, and the
        // delay reply brings readType to 15.
        when (uuid) {
            BleDeviceConfig.rtcGpsMode.characteristicUuid -> bleService.readGpsSync()
            BleDeviceConfig.relay.characteristicUuid -> bleService.readRelayDelay()
            else -> {
                // readType moves on before the end checks, so a TH100A ends on its night latch
                // reply (11 becomes 12) and a JPL100 on its relay delay reply (14 becomes 15).
                readType++
                if (readType == 12 && !isJpl) {
                    nightLatchStop()
                    readFinished()
                } else if (readType == 15) {
                    // The parts are taken from the UTC values just read, before jplEnded runs.
                    startDateTimeParts = "$startDate $startTime"
                    stopDateTimeParts = "$stopDate $stopTime"
                    jplEnded()
                    readFinished()
                } else {
                    doBleNextRead()
                }
            }
        }
    }

    private fun readFinished() {
        showValues()
        statusBar.hide()
    }

    /**
     * Stops the chain, its timeout and the progress display before the message, so no later reply
     * or timer run continues the chain.
     */
    private fun readFailed(text: String) {
        setReadSequencing(false)
        readType = 0
        timer.cancel()
        statusBar.hide()
        showError(text)
    }

    /**
     * After a write reply, or a step that sent nothing: the next chain step, or the clock time
     * after the RTC flag and a read of the clock after its time.
     */
    private fun onWriteDone() {
        // Clock path: setDeviceClock sets RTC_TIME and writes the flag; the flag's reply sends the
        // time and sets RTC_READ; the time's reply clears writeType and reads the clock, which
        // parseReadValue shows.
        when (writeType) {
            // 0 means the chain has just sent its last step, or no chain ran.
            0 -> writeFinished()
            RTC_TIME -> {
                writeType = RTC_READ
                // The service fills in the time: UTC with day of week for a JPL100, local time
                // for a TH100A.
                if (isJpl) {
                    bleService.writeRtcTime(BleServiceConnection.getUtcTimeWithDayOfWeek(false), 0)
                } else {
                    bleService.writeRtcTimeWithMilliseconds(BleServiceConnection.getLocalTimeStringMillis(false), 0)
                }
            }
            RTC_READ -> {
                writeType = 0
                bleService.readRtcTime()
            }
            else -> doBleNextWrite()
        }
    }

    private fun writeFinished() {
        Log.i(TAG, "writes complete")
        // In edit mode the fields keep their white or orange state; out of it they go gray, as
        // they now match the device.
        if (!editMode) {
            for (field in scheduleEdits) {
                field.setBackgroundColor(colorLightGray)
            }
        }
    }

    private fun setDeviceValues() {
        // isFormValid also stores the normalised form in the values the steps send, so it must
        // pass before the chain starts.
        if (isFormValid) {
            writeType = 1
            doBleNextWrite()
        } else {
            invalidField?.requestFocus()
            showError("Invalid format for device property(s)")
        }
    }

    /**
     * The loaders write what they load through doBleNextWrite; with nothing saved they write
     * nothing, and the chain is left unarmed.
     */
    private fun loadValues() {
        // writeType is set to 1 before the loader runs, so that the loader's doBleNextWrite starts
        // the chain. If writeType is still 1 afterwards, nothing was sent; it is cleared so that a
        // later onWriteDone can't start the chain through doBleNextWrite.
        writeType = 1
        if (isJpl) loadJpl() else loadTh()
        if (writeType == 1) {
            writeType = 0
        }
    }

    private fun setDeviceClock() {
        // RTC_TIME makes the flag's reply send the time rather than a chain step.
        writeType = RTC_TIME
        bleService.writeRtcFlag(1)
    }

    private fun showSyncPrompt() {
        // Request code 51 returns the answer to onActivityResult, which writes the sync flag only
        // on OK.
        actionInProgress = true
        MessageLauncher.showMessageForResult(
            context,
            activity,
            "Sync Hardware\n\nPlease configure hardware and\nselect OK when ready.",
            "OK",
            "Cancel",
            true,
            51
        )
    }

    private fun showError(message: String) {
        actionInProgress = true
        MessageLauncher.showMessage(context, activity, message)
    }

    /**
     * One screen serves the days (many choices, check boxes) and the GPS/RTC mode and relay (one
     * choice, radio buttons); requestCode selects the handling in onActivityResult.
     */
    private fun showSelection(prompt: String, choices: Array<String>, selected: String?, multiple: Boolean, requestCode: Int) {
        actionInProgress = true
        val selection = Intent(context, SelectionActivity::class.java).apply {
            putExtra("Prompt", prompt)
            putExtra("Choices", choices)
            putExtra("Selected", selected)
            putExtra("UseRadioButtons", !multiple)
            putExtra("AllowMultipleSelection", multiple)
        }
        startActivityForResult(selection, requestCode)
    }

    private fun setActionBarTitle() {
        // Called in onCreate with the Intent's serial and again when the read chain returns the
        // serial.
        actionBar?.title = "$deviceName${BleServiceConnection.separator}$serialNumber"
    }

    /**
     * Icon bands: above 87 full, 67..87 three quarters, 37..66 half, 17..36 one quarter, below
     * 17 empty.
     */
    private fun showBattery(value: Int) {
        // Example: 87 gives three quarters, since full needs more than 87; 16 gives empty.
        val icon = when {
            value > 87 -> R.drawable.battery_full
            value >= 67 -> R.drawable.battery_3q
            value >= 37 -> R.drawable.battery_2q
            value >= 17 -> R.drawable.battery_1q
            else -> R.drawable.battery_empty
        }
        batteryImage.setImageDrawable(ContextCompat.getDrawable(context, icon))
        batteryText.text = "$value%"
    }

    /**
     * Puts the values on screen; the fields go gray, as they now match the device.
     */
    private fun showValues() {
        // setText here fires editFieldListener, which colors only in edit mode; the loop after it
        // turns all six fields gray either way.
        startDateEdit.setText(startDate)
        stopDateEdit.setText(stopDate)
        startTimeEdit.setText(startTime)
        stopTimeEdit.setText(stopTime)
        onCycleEdit.setText(onCycle.toString())
        offCycleEdit.setText(offCycle.toString())
        for (field in scheduleEdits) {
            field.setBackgroundColor(colorLightGray)
        }
        // Any night latch byte other than 1 shows unchecked.
        nightLatchCheck.isChecked = nightLatch.toInt() == 1
        if (isJpl) {
            gpsSyncEdit.setText(gpsSync.toString())
            relayDelayEdit.setText(relayDelay.toString())
            showSelections()
        }
    }

    private fun showSelections() {
        // Example: bytes {0,1,0,1,0,0,0} show "Days: Monday, Wednesday", and all zeros show "Days:
        // none".
        val days = dayNames.filterIndexed { i, _ -> dayOfWeekBytes[i].toInt() == 1 }
        daysText.text = "Days: ${if (days.isEmpty()) "none" else days.joinToString(", ")}"
        gpsModeText.text = "GPS/RTC mode: ${gpsModeNames[gpsRtcMode]}"
        // Any relay byte other than 1 shows Off.
        relayText.text = "Relay: ${relayNames[if (relayOn.toInt() == 1) 1 else 0]}"
    }

    private fun toggleEditMode() {
        // Edit mode also gates the selection taps and the orange marking; the start date gets
        // focus in both directions.
        editMode = !editMode
        setEditFieldsEnabled(editMode)
        editButton.text = if (editMode) "End Edit Mode" else "Edit"
        startDateEdit.requestFocus()
    }

    /**
     * Disabling turns only the unchanged (white) fields gray, so edits not yet written stay
     * orange.
     */
    private fun setEditFieldsEnabled(enabled: Boolean) {
        // Enabling turns every field white, so marks from earlier unsent edits are cleared when
        // edit mode starts again.
        for (field in scheduleEdits) {
            field.isEnabled = enabled
            if (enabled) {
                field.setBackgroundColor(colorWhite)
            } else if (field.getBackgroundColor() == colorWhite) {
                field.setBackgroundColor(colorLightGray)
            }
        }
        // These three controls have no coloring, only an enabled state.
        nightLatchCheck.isEnabled = enabled
        gpsSyncEdit.isEnabled = enabled
        relayDelayEdit.isEnabled = enabled
    }

    /**
     * Runs func out of edit mode.
     */
    private fun endEditing(func: () -> Unit) = View.OnClickListener {
        // Edit mode ends before Set, Sync, Clock, Save or Load runs, so the fields are disabled
        // while the action reads them.
        if (editMode) {
            toggleEditMode()
        }
        func()
    }

    /**
     * Runs func only in edit mode.
     */
    private fun whenEditing(func: () -> Unit) = View.OnClickListener {
        // Outside edit mode, taps on the days, GPS/RTC mode and relay texts open nothing.
        if (editMode) {
            func()
        }
    }

    private fun initBleService() {
        Log.i(TAG, "initializeBleSvc")
        // Started, bound and initialised in this order; onInitialized then registers and connects
        // the device.
        bleService.startAndCheckService(context)
        bleService.bindService(context)
        bleService.postInitialize(-1)
    }

    private fun disconnectBle() {
        Log.i(TAG, "disconnectBleSvc")
        if (bleService.bound) {
            // Stage 3 is shown while disconnecting; onDisconnected hides the bar again.
            statusBar.show()
            statusBar.setStage(3)
            bleService.dispose()
            bleService.unbindService(context)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "onActivityResult: requestCode = $requestCode, resultCode = $resultCode")
        // Null when the screen returned no data; each case then leaves its value unchanged.
        val selections = data?.getStringArrayExtra("Selections")
        when (requestCode) {
            // Sync prompt: only OK writes the sync flag.
            51 -> {
                if (resultCode == RESULT_OK && data?.getBooleanExtra("Action", false) == true) {
                    bleService.writeSyncFlag(1)
                }
            }
            52 -> if (resultCode == RESULT_OK && selections != null) {
                // The days are rebuilt from the names picked, so an empty pick turns all seven
                // off.
                dayOfWeekBytes = ByteArray(7) { if (dayNames[it] in selections) 1 else 0 }
            }
            53 -> if (resultCode == RESULT_OK && selections != null && selections.isNotEmpty()) {
                // Picking "GPS" sets the 0x02 flag and anything else 0x00, the same encoding
                // parseReadValue stores.
                rtcGpsFlag = if (selections[0] == gpsModeNames[1]) 0x02 else 0x00
            }
            54 -> if (resultCode == RESULT_OK && selections != null && selections.isNotEmpty()) {
                relayOn = if (selections[0] == relayNames[1]) 1 else 0
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
        // The selection texts are redrawn after any result, so a cancelled pick shows the
        // unchanged values.
        if (isJpl) {
            showSelections()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the bundle, the name, address and serial stay empty.
        intent.getBundleExtra("BLE_KEY_BUNDLE")?.apply {
            deviceName = getString("BLE_KEY_NAME", "")
            deviceAddress = getString("BLE_KEY_ADDRESS", "")
            serialNumber = getString("BLE_KEY_SN", "")
        }
        // The layout must be set before any lazy view property below is read.
        setContentView(R.layout.activity_control)
        Log.i(TAG, "onCreate $deviceName $deviceAddress")
        setActionBarTitle()
        for (field in scheduleEdits) {
            field.attachListener(field, editFieldListener)
        }
        relayDelayEdit.onFocusChangeListener = RelayDelayFocusListener
        jplLayout.visibility = if (isJpl) View.VISIBLE else View.GONE
        daysText.setOnClickListener(whenEditing {
            // Only the first day that is on is passed as the current selection.
            val selected = dayNames.filterIndexed { i, _ -> dayOfWeekBytes[i].toInt() == 1 }.firstOrNull()
            showSelection("Days of the week", dayNames, selected, true, 52)
        })
        gpsModeText.setOnClickListener(whenEditing {
            showSelection("GPS/RTC mode", gpsModeNames, gpsModeNames[gpsRtcMode], false, 53)
        })
        relayText.setOnClickListener(whenEditing {
            showSelection("Relay", relayNames, relayNames[if (relayOn.toInt() == 1) 1 else 0], false, 54)
        })
        editButton.setOnClickListener { toggleEditMode() }
        (findViewById<View>(R.id.buttonSet) as Button).setOnClickListener(endEditing { setDeviceValues() })
        (findViewById<View>(R.id.buttonSync) as Button).setOnClickListener(endEditing { showSyncPrompt() })
        (findViewById<View>(R.id.buttonClock) as Button).setOnClickListener(endEditing { setDeviceClock() })
        (findViewById<View>(R.id.buttonSave) as Button).setOnClickListener(endEditing { if (isJpl) saveJpl() else saveTh() })
        (findViewById<View>(R.id.buttonLoad) as Button).setOnClickListener(endEditing { loadValues() })
        // Fields start disabled and gray until Edit is pressed.
        setEditFieldsEnabled(false)
        // onResume binds the service next, and the connection stages follow on this bar.
        statusBar.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "onDestroy")
        // The link and the read timeout are released together with the activity.
        disconnectBle()
        timer.cancel()
        statusBar.release()
    }

    /**
     * A pause caused by a message or selection screen keeps the link; any other disconnects and
     * unbinds, and the next resume connects and reads again.
     */
    override fun onPause() {
        super.onPause()
        Log.i(TAG, "onPause")
        // actionInProgress is cleared in onResume, so only the pause right after a message or
        // selection screen keeps the link.
        if (!actionInProgress) {
            disconnectBle()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        // The service is bound only when it is not already bound; once bound, its discovery starts
        // a fresh read chain.
        if (!bleService.bound) {
            initBleService()
        }
        actionInProgress = false
    }

    companion object {
        /**
         * Clock write stages, kept outside the chain's 1..12 so onWriteDone can tell them apart
         * from chain steps.
         */
        private const val RTC_TIME = 20
        private const val RTC_READ = 21

        /**
         * Turns the stop's "MM/dd/yy HH:mm" parts read in zoneFrom into format's field in zoneTo.
         */
        fun combineDateTime(
            activity: ControlActivity,
            calendar: Calendar,
            zoneFrom: TimeZone,
            zoneTo: TimeZone,
            format: SimpleDateFormat
        ): String {
            // Reads the stop parts, while formatParts takes any parts; both go through
            // convertParts.
            return convertParts(activity.stopDateTimeParts, calendar, zoneFrom, zoneTo, format)
        }

        private fun convertParts(
            parts: String,
            calendar: Calendar,
            zoneFrom: TimeZone,
            zoneTo: TimeZone,
            format: SimpleDateFormat
        ): String {
            // A new parser on each call reads the parts in zoneFrom; only the format and calendar
            // passed in are changed.
            val partsFormat = SimpleDateFormat("MM/dd/yy HH:mm", Locale.US)
            partsFormat.timeZone = zoneFrom
            calendar.time = partsFormat.parse(parts)!!
            format.timeZone = zoneTo
            return format.format(calendar.time)
        }

        /**
         * "M/D/YY" with one or two digits a part, month 1..12, day 1..31, year 1..99, as
         * "MM/DD/YY"; null when invalid.
         */
        private fun normalizeDate(text: String): String? {
            // Padding turns "1/5/24" into ["01","05","24"]; an empty text gives a single part and
            // fails the count, and a three-digit part fails the length check.
            val parts = text.split("/").map { it.padStart(2, '0') }
            if (parts.size != 3 || parts.any { it.length != 2 }) {
                return null
            }
            // A part that isn't a number makes the whole function return null from inside the map.
            val (mon, day, year) = parts.map { it.toIntOrNull() ?: return null }
            return if (mon in 1..12 && day in 1..31 && year in 1..99) parts.joinToString("/") else null
        }

        /**
         * "H:MM" with one or two digits a part, hour 0..23, minute 0..59, as "HH:MM"; null when
         * invalid.
         */
        private fun normalizeTime(text: String): String? {
            // Example: "7:30" gives "07:30"; "24:00" and "7:60" give null, and "7" alone fails the
            // two-part count.
            val parts = text.split(":").map { it.padStart(2, '0') }
            if (parts.size != 2 || parts.any { it.length != 2 }) {
                return null
            }
            val (hour, min) = parts.map { it.toIntOrNull() ?: return null }
            return if (hour in 0..23 && min in 0..59) parts.joinToString(":") else null
        }

        /**
         * BCD month, day, year: {0x12, 0x31, 0x24} gives "12/31/24".
         */
        private fun formatMdy(bytes: ByteArray) = "${bcd(bytes[0])}/${bcd(bytes[1])}/${bcd(bytes[2])}"

        /**
         * BCD hour, minute: {0x07, 0x30} gives "07:30".
         */
        private fun formatHm(bytes: ByteArray) = "${bcd(bytes[0])}:${bcd(bytes[1])}"

        /**
         * Each nibble becomes one digit: 0x24 gives "24" and 0x07 gives "07".
         */
        private fun bcd(value: Byte) = "${(value.toInt() shr 4) and 0x0F}${value.toInt() and 0x0F}"

        /**
         * Big-endian unsigned: {0x01, 0x02, 0x03} gives 66051.
         */
        private fun toInt(bytes: ByteArray) = bytes.fold(0) { sum, b -> sum * 256 + (b.toInt() and 0xFF) }
    }

    /**
     * The device clock, BCD year, month, day, hour, minute, second, as "MM/dd/yy HH:mm:ss" in
     * local time (a JPL100's clock runs in UTC); empty when shorter than 6 bytes.
     */
    private fun formatClock(bytes: ByteArray): String {
        // A shorter reply leaves the clock text empty.
        if (bytes.size < 6) {
            return ""
        }
        // The bytes come year first but are reordered to month/day/year. Example: {0x24, 0x12,
        // 0x31, 0x23, 0x30, 0x00} gives "12/31/24 23:30:00".
        val clock = "${bcd(bytes[1])}/${bcd(bytes[2])}/${bcd(bytes[0])} ${bcd(bytes[3])}:${bcd(bytes[4])}:${bcd(bytes[5])}"
        if (!isJpl) {
            return "Clock $clock"
        }
        // A JPL100 clock is parsed as UTC and formatted in zoneLocal, so in a UTC-5 zone the
        // example above becomes "12/31/24 18:30:00".
        val format = SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US)
        format.timeZone = zoneUtc
        val time = format.parse(clock)!!
        format.timeZone = zoneLocal
        return "Clock ${format.format(time)}"
    }
}
