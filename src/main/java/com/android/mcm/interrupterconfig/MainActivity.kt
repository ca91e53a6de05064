/*
 * Scans over Bluetooth LE for devices named TH100A or JPL100 and lists them by serial number,
 * opening ControlActivity when a row is tapped. Scanner callbacks go through handleDevice. If the
 * address is already in deviceStore, the device goes straight to the adapter. Otherwise
 * BleEventHandler connects, reads the serial, stores it and then adds the device. The connecting
 * flag limits this to one connection at a time. Rows expire unless the device is seen again.
 * actionInProgress and pendingAction link menu dialogs to onActivityResult and stop onPause from
 * tearing down BLE while a dialog action is open. onResume checks location permission before it
 * starts the BLE service.
 */
package com.android.mcm.interrupterconfig

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.mcm.com.jrapp.R
import com.android.mcm.interrupterconfig.ble.BleDeviceConfig
import com.android.mcm.interrupterconfig.ble.BleScanner
import com.android.mcm.interrupterconfig.ble.BleServiceConnection
import com.android.mcm.interrupterconfig.ble.BluetoothLeService
import com.android.mcm.interrupterconfig.ble.SharedPrefsDeviceStore
import com.android.mcm.interrupterconfig.utils.MessageLauncher
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlin.random.Random

/**
 * Registered with the scanner as its listener, so onDeviceFound, onScanResult and onScanFailed are
 * called with scan results.
 */
class MainActivity : Activity(), BleScanner.ScanEventListener {
    private val tag = "MainActivity"
    /**
     * Both lazies resolve to this activity, so lambdas and inner classes can pass it as a Context
     * or an Activity.
     */
    private val context by lazy { this }
    private val activity by lazy { this }
    private val calendar = Calendar.getInstance()
    private val yearFormat = SimpleDateFormat("yyyy", Locale.getDefault())
    /**
     * The year is formatted once, when the activity is constructed, and the action bar title keeps
     * it for the life of this instance.
     */
    private val year = yearFormat.format(calendar.time)
    private val copyrightText = "\u00a9 $year Example Corp."
    // Key/value store of device address to serial number.
    private val deviceStore by lazy { SharedPrefsDeviceStore(context) }
    private val bleController by lazy { BleEventHandler() }
    private val scanner by lazy { BleScanner.FACTORY.create(context, this) }
    /**
     * The view lookups are lazy because findViewById only finds these views after setContentView
     * in onCreate; read earlier, the cast would throw.
     */
    private val deviceList by lazy { findViewById<View>(R.id.listDevices) as RecyclerView }
    private val adapter by lazy { DeviceListAdapter(ArrayList()) }
    private val scanButton: Button by lazy { findViewById<View>(R.id.button_scan) as Button }
    private val statusText: TextView by lazy { findViewById<View>(R.id.textStatus) as TextView }
    private val logoImage by lazy { findViewById<View>(R.id.image_bg_logo) as ImageView }
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread, so every posted task may touch views.
     */
    private val handler = Handler()
    private val revertToScanningTask = Runnable { statusText.text = scanningText }

    /**
     * Strips the dots, then adds one per tick until there are three, then starts over: "Scanning",
     * then "Scanning.", "Scanning..", "Scanning...", and back to "Scanning". The repost sits in
     * finally so the loop keeps going even if a tick throws.
     */
    private val dotsAnimationTask = object : Runnable {
        override fun run() {
            try {
                val dotString = statusText.text.toString().replace(".", "") + "..."
                if (statusText.text.toString() == dotString) {
                    statusText.text = statusText.text.toString().replace(".", "")
                } else {
                    statusText.append(".")
                }
            } finally {
                handler.postDelayed(this, 500)
            }
        }
    }

    private val scanningText = "Scanning"
    /**
     * A getter, so each read gives a new random delay from 0 to 999 ms.
     */
    private val jitterDelay
        get() = Random.nextLong(0, 1000)
    private val revertDelayMs: Long = 1500
    private val restartDelayMs: Long = 10000
    /**
     * Tells onActivityResult which action a confirmed request-51 dialog should run: 3 exits and 6
     * restarts the scan. It is reset to 0 after every request-51 result.
     */
    private var pendingAction = 0
    /**
     * Set by runExclusive and cleared only in onResume. While it is set, later menu actions are
     * ignored and onPause keeps the BLE connection and scan running.
     */
    private var actionInProgress = false
    private var serviceBound = false
    // Address of the device most recently connected to
    private lateinit var lastConnectedAddress: String
    private var resumeFlag = false
    /**
     * True from the moment handleDevice starts a connection until onInitialized, onDisconnected or
     * onDisconnectError clears it. While it is true, other unknown devices are ignored, so only
     * one serial lookup runs at a time.
     */
    private var connecting = false

    /**
     * Does nothing while the controller is still bound, so calling it on every onResume does not
     * start or bind the service twice.
     */
    private fun initBleService() {
        Log.i(tag, "initializeBleSvc")
        if (!bleController.bound) {
            serviceBound = bleController.startAndCheckService(context)
            bleController.bindService(context)
            bleController.postInitialize(-1)
        }

    }

    /**
     * Copies the name, alias and address when the entry is created. isExpired becomes true 15 s
     * after creation or after the last resetExpiry, and purgeTask then removes the row. A device
     * that is not seen again within 15 s drops off the list.
     */
    private class DeviceEntry(device: BleDeviceConfig) {
        val name = device.name
        val serial = device.alias
        val bleAddress = device.address
        private var expired = false
        private val handler = Handler()
        private val expiryTask = Runnable { isExpired = true }

        var isExpired: Boolean
            get() = expired
            set(isExpired) {
                expired = isExpired
            }

        init {
            handler.postDelayed(expiryTask, 15000L)
        }

        fun resetExpiry() {
            handler.removeCallbacks(expiryTask)
            handler.postDelayed(expiryTask, 15000L)
        }

    }

    /**
     * Ignores every other name. A device whose address is known is added, or its expiry is
     * refreshed. An unknown device starts a connection only when none is already running.
     */
    private fun handleDevice(device: BluetoothDevice) {
        if (device.name == "TH100A" || device.name == "JPL100") {
            val devConfig = BleDeviceConfig(device)

            bleController.isDeviceConnected(devConfig)
            val mac = devConfig.address

            deviceStore.markUnknown(mac)

            if (deviceStore.isKnown(mac)) {
                devConfig.alias = deviceStore.getValue(mac)
                adapter.addDevice(devConfig)
            } else if (!connecting) {
                connecting = true
                // Below API 24 the scan is paused during the connection. onDisconnected,
                // onDisconnectError and onInitialized restart it.
                runBelowApi24 { scanner.stopScan() }

                // A new Handler on each call. The 0 to 999 ms jitter delays the connection
                // attempt, and startTimeout arms the 15 s limit that disposes a connection that
                // stalls.
                Handler().postDelayed({
                    bleController.startTimeout()
                    showStatus("Connecting to Device: $mac", false)
                    lastConnectedAddress = mac
                    bleController.reconnect(lastConnectedAddress)
                }, jitterDelay)
            }
        }
    }

    private fun setActionBarTitle() {
        activity.apply {
            actionBar!!.title = copyrightText
            actionBar!!.setDisplayShowTitleEnabled(true)
        }
    }

    /**
     * Removes any pending revert first, so an older message's timer cannot overwrite this one.
     * With revertToScanningMsg true, the text returns to "Scanning" after 1500 ms.
     */
    private fun showStatus(msg: String, revertToScanningMsg: Boolean) {
        handler.apply {
            removeCallbacks(revertToScanningTask)
            statusText.text = msg
            if (revertToScanningMsg) {
                postDelayed(revertToScanningTask, revertDelayMs)
            }
        }
    }

    /**
     * Compares serials as integers, so "3" sorts before "12". A null serial counts as 0. A serial
     * that is not a decimal Int makes toInt throw NumberFormatException.
     */
    private class DeviceComparator : Comparator<DeviceEntry> {
        override fun compare(deviceA: DeviceEntry?, deviceB: DeviceEntry?): Int {
            return (deviceA?.serial ?: "0").toInt().compareTo((deviceB?.serial ?: "0").toInt())
        }
    }

    private inner class DeviceListAdapter(private val devices: ArrayList<DeviceEntry>) :
        RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {
        private val tag = "LeDeviceListAdapter"
        val handler = Handler()
        /**
         * Walks the list in place. ix counts only surviving entries, so each notifyItemRemoved
         * gets the adapter position at the moment of removal. For example, [A expired, B, C
         * expired] gives removals at 0 and then 1. The task reposts itself every second until
         * the activity is destroyed.
         */
        private val purgeTask = object : Runnable {
            override fun run() {
                var ix = 0
                val iterator = devices.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().isExpired) {
                        iterator.remove()
                        notifyItemRemoved(ix)
                    } else
                        ix++
                }
                handler.postDelayed(this, 1000L)
            }
        }

        init {
            handler.postDelayed(purgeTask, 1000L)
        }

        /**
         * Appends, re-sorts by serial, then notifies at the entry's sorted index, found by its
         * serial. Example: with serials [5, 20], adding 12 appends at index 2, sorting gives [5,
         * 12, 20], and notifyItemInserted(1) is called. A serial that is already listed only
         * refreshes that entry's expiry.
         */
        fun addDevice(device: BleDeviceConfig) {
            if (!containsDevice(device)) {
                showStatus("Added device: ${device.name}#${device.alias}", true)
                val ix = devices.size
                devices.add(ix, DeviceEntry(device))
                if (devices.size > 1) {
                    Collections.sort(devices, DeviceComparator())
                    notifyItemInserted(devices.indexOfFirst { it.serial == device.alias })
                } else {
                    notifyItemInserted(ix)
                }
                Log.i(tag, "${deviceStore.listDevices(null)}")
            } else {
                updateDevice(device)
            }
        }

        fun clearDevices() {
            val oldSize = devices.size - 1
            devices.clear()
            notifyItemRangeRemoved(0, oldSize)
        }

        /**
         * Matches on serial (alias), not on address.
         */
        fun containsDevice(device: BleDeviceConfig): Boolean {
            for (current in devices) {
                if (current.serial == device.alias) {
                    return true
                }
            }
            return false
        }

        /**
         * Picks the TH100A logo for that name and the JPL logo for any other name. On a tap, the
         * store is searched for the address whose value equals this row's serial. The first match
         * opens ControlActivity with name, address and serial in a Bundle under BLE_KEY_BUNDLE. If
         * nothing matches, the tap does nothing.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            fun setIcon(deviceType: String): Drawable? {
                return ContextCompat.getDrawable(
                    context,
                    when (deviceType) {
                        "TH100A" -> R.drawable.th100logo
                        else -> R.drawable.jpl_logo
                    }
                )
            }

            Log.i(tag, "onBindViewHolder")
            val device = devices[position]
            val deviceType = device.name
            val serialNumber = device.serial
            val macAddress = device.bleAddress
            val drawable = setIcon(deviceType)

            holder.imageView.setImageDrawable(drawable)
            holder.serialText.text = serialNumber
            holder.macText.text = macAddress

            holder.itemView.setOnClickListener {
                Log.d(tag, "onClick: $device")
                for (entry in deviceStore.listDevices(null)) {
                    if (deviceStore.getValue(entry) != serialNumber) {
                        continue
                    }
                    val deviceBundle = Bundle()
                    val controlActivity =
                        Intent(context, ControlActivity::class.java).apply {
                            deviceBundle.putString("BLE_KEY_NAME", deviceType)
                            deviceBundle.putString("BLE_KEY_ADDRESS", entry)
                            deviceBundle.putString("BLE_KEY_SN", serialNumber)

                            putExtra("BLE_KEY_BUNDLE", deviceBundle)
                        }
                    // Unbinds the BLE service before ControlActivity starts.
                    disconnectBle()
                    context.startActivity(controlActivity)

                    break
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            Log.i(tag, "onCreateViewHolder")
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.device_list,
                parent,
                false
            )
            return DeviceViewHolder(view)
        }

        /**
         * Restarts the 15 s expiry of every entry whose serial matches.
         */
        fun updateDevice(deviceConfig: BleDeviceConfig) {
            for (current in devices) {
                if (current.serial == deviceConfig.alias) {
                    current.resetExpiry()
                }
            }
        }

        override fun getItemCount(): Int {
            Log.i(tag, "getItemCount")
            return devices.size
        }

        inner class DeviceViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById<View>(R.id.image_device) as ImageView

            val serialText: TextView =
                itemView.findViewById<View>(R.id.text_serial_num) as TextView

            val macText: TextView =
                itemView.findViewById<View>(R.id.text_mac_address) as TextView
        }
    }

    private fun stopBleService() {
        scanner.stopScan()
        val serviceResult = stopService(Intent(context, BluetoothLeService::class.java))
        Log.d(tag, "stopBleSvc result: $serviceResult")
    }

    /**
     * Runs the serial lookup: onConnected, then onDiscoverSuccess, then readSerialNumber, then
     * parseReadValue. onConnected and onDiscoverSuccess each cancel and rearm the 15 s timeout, so
     * every stage gets its own 15 s. The timeout, the read and each error path all call dispose or
     * end in onDisconnectError, and that clears connecting.
     */
    private inner class BleEventHandler : BleServiceConnection() {
        val delayHandler = Handler()
        /**
         * Restarts the scan. On API 24+ it runs 6 s after onInitialized, and onPause removes it so
         * the scan does not restart while the activity is paused.
         */
        val disconnectTask = Runnable { scanner.startScan() }
        private val timeoutHandler = Handler()
        private val timeoutTask = Runnable {
            showStatus("Connection timed out", true)
            dispose()
        }

        override fun onBluetoothEnableRequired() {
            Log.i(tag, "onBleInitializeBleNotEnabled")
            requestBluetoothEnable(activity)
        }

        /**
         * Clears connecting so the next unknown device can be tried. API 24+ restarts the scan
         * after the 6 s delay; older versions restart it at once, since handleDevice stopped it
         * there.
         */
        override fun onInitialized() {
            super.onInitialized()
            connecting = false

            runApi24Plus { delayHandler.postDelayed(disconnectTask, 6000L) }
            runBelowApi24 { scanner.startScan() }
        }

        override fun onConnecting() {
            Log.i(tag, "onBleConnectStartSuccess")
        }

        override fun onConnected() {
            Log.i(tag, "onBleConnectCompleteSuccess")
            showStatus("Resolving Serial #", false)
            cancelTimeout()
            startTimeout()
            sendMessageWithData(40, 600, 0, null, null)
        }

        override fun onDisconnected() {
            Log.i(tag, "onBleDisconnectCompleteSuccess")
            cancelTimeout()
            connecting = false

            runBelowApi24 { scanner.startScan() }
        }

        override fun onDiscoverSuccess() {
            Log.i(tag, "onBleDiscoverCompleteSuccess")
            cancelTimeout()
            startTimeout()
            readSerialNumber()
        }

        /**
         * Cancels the timeout and disposes before checking the value. If setMcmDeviceSerialNumber
         * accepts it, the address and alias are stored and the device joins the list, and 42 is
         * returned. Otherwise clearMatchingState is called with the address and "UNKNOWN", and 43
         * is returned.
         */
        override fun parseReadValue(value: String): Int {
            Log.i(tag, "onBleCharacteristicReadCompleteSuccess")
            val device = getDevice(lastConnectedAddress)
            cancelTimeout()
            dispose()
            return if (setMcmDeviceSerialNumber(value, device!!.address)) {
                deviceStore.apply { storeValue(device.address, device.alias) }
                adapter.addDevice(device)
                42
            } else {
                deviceStore.clearMatchingState(lastConnectedAddress, "UNKNOWN")
                43
            }
        }

        override fun onReadError(value: String) {
            Log.i(tag, "onBleCharacteristicReadCompleteFailure")
            cancelTimeout()
            dispose()
            deviceStore.clearMatchingState(lastConnectedAddress, "UNKNOWN")
        }

        /**
         * This and the other connect and disconnect failure callbacks all go through
         * onDisconnectError for the same cleanup.
         */
        override fun onDisconnectStartError() {
            Log.w(tag, "onBleDisconnectStartFailure")
            onDisconnectError()
        }

        override fun onDisconnectStarted() {
            Log.i(tag, "onBleDisconnectStartSuccess")
        }

        override fun onConnectStartError() {
            Log.w(tag, "onBleConnectStartFailure")
            onDisconnectError()
        }

        /**
         * Cancels the timeout, shows a status that reverts, and clears connecting. Below API 24 it
         * also restarts the scan paused in handleDevice.
         */
        override fun onDisconnectError() {
            Log.w(tag, "onBleDisconnectCompleteFailure")
            cancelTimeout()
            showStatus("Device Disconnected", true)
            connecting = false

            runBelowApi24 { scanner.startScan() }
        }

        override fun onConnectError() {
            Log.w(tag, "onBleConnectCompleteFailure")
            onDisconnectError()
        }

        private fun cancelTimeout() {
            timeoutHandler.removeCallbacks(timeoutTask)
        }

        /**
         * Does not cancel first. Callers that may already have a timeout pending call
         * cancelTimeout before this one.
         */
        fun startTimeout() {
            timeoutHandler.postDelayed(timeoutTask, 15000L)
        }


    }

    /**
     * Runs func only if no action is in progress and sets the flag first. Nothing here clears it;
     * onResume does.
     */
    private fun runExclusive(func: () -> Unit) {
        if (!this.actionInProgress) {
            actionInProgress = true
            func()
        }
    }

    /**
     * Runs on the main thread from onActivityResult, so the 1 s sleep blocks the UI while the
     * service stops. API 21+ also removes the task from recents.
     */
    private fun exitApp() {
        Log.i(tag, "waitForExit")
        disconnectBle()
        stopBleService()
        Thread.sleep(1000)
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask()
        } else {
            finish()
        }
    }

    /**
     * Same exit confirmation as the exit menu item, reported back to onActivityResult with request
     * code 51.
     */
    private val exitClickListener = View.OnClickListener {
        runExclusive {
            pendingAction = 3
            MessageLauncher.showMessageForResult(
                context,
                activity,
                "Would you like to exit the application?",
                "OK",
                "Cancel",
                true,
                51
            )
        }
    }

    private fun runBelowApi24(func: () -> Unit) {
        if (Build.VERSION.SDK_INT < 24) {
            func()
        }
    }

    private fun runApi24Plus(func: () -> Unit) {
        if (Build.VERSION.SDK_INT >= 24) {
            func()
        }
    }

    /**
     * Returns true when it shows a dialog, and onResume then skips BLE startup on this pass. On
     * API 23+ it checks ACCESS_COARSE_LOCATION, and Yes requests it with code 1. On older versions
     * it needs either the GPS or the network provider enabled, and Yes opens location settings
     * with code 1, which onActivityResult hands to super.
     */
    private fun checkLocationPermission(): Boolean {
        Log.i(tag, "checkForLocationPermission")
        var show = false
        val name = resources.getString(R.string.app_name)
        val alertDialogBuilder = AlertDialog.Builder(this).apply {
            setTitle("Location Permission")
            setMessage("$name needs location permissions. Please grant this permission for continued use.")
            setNegativeButton(android.R.string.no, null)
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                show = true
                alertDialogBuilder.apply {
                    setPositiveButton(android.R.string.yes) { _, _ ->
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                            1
                        )
                    }

                    show()
                }
            }
            Log.d(tag, "cFLP(check for location permission) >= Marshmallow show=$show")

        } else {
            with(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager) {
                val gpsEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER)
                val networkEnabled = isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                if (!gpsEnabled && !networkEnabled) {
                    // notify user
                    show = true
                    alertDialogBuilder.apply {
                        setPositiveButton(android.R.string.yes) { _, _ ->
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(intent, 1)
                        }
                    }
                    alertDialogBuilder.show()
                }
            }
            Log.d(tag, "cFLP(check for location permission) <= Lollipop show=$show")
        }
        return show
    }

    private fun disconnectBle() {
        Log.i(tag, "disconnectBleSvc")
        if (bleController.bound) {
            bleController.unbindService(context)
        }
    }

    /**
     * For request 51, the pending action runs only when the result is RESULT_OK and the "Action"
     * extra is true. pendingAction is cleared in either case. Request 10001 is ignored, other
     * codes go to super, and any exception is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(tag, "onActivityResult: requestCode = $requestCode, resultCode = $resultCode")
        try {
            when (requestCode) {
                51 -> {
                    if (resultCode == RESULT_OK && data?.getBooleanExtra(
                            "Action",
                            false
                        ) == true
                    ) {
                        when (pendingAction) {
                            3 -> exitApp()
                            6 -> scanner.startScan()
                        }
                    }
                    pendingAction = 0
                }
                10001 -> {
                }
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
        } catch (e: Exception) {
            Log.e(tag, e.message)
        }

    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView; it uses only the action bar, not the layout views.
        setActionBarTitle()
        setContentView(R.layout.activity_main)
        Log.i(tag, "onCreate")
        logoImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.mcmlogo))
        scanButton.visibility = View.GONE
        adapter.clearDevices()
        deviceList.itemAnimator = DefaultItemAnimator()
        deviceList.adapter = adapter
        val manager = LinearLayoutManager(context)
        deviceList.layoutManager = manager
        val dividerItemDecoration = DividerItemDecoration(deviceList.context, manager.orientation)
        deviceList.addItemDecoration(dividerItemDecoration)
        // Starts the status-dots loop, which reposts itself every 500 ms until onDestroy.
        handler.postDelayed(dotsAnimationTask, 500L)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(tag, "onDestroy")
        handler.removeCallbacks(dotsAnimationTask)
        // Removes everything posted on the adapter's handler, including purgeTask's self-reposting
        // loop.
        adapter.handler.removeCallbacksAndMessages(null)
        disconnectBle()
        stopBleService()
    }

    override fun onDeviceFound(result: BluetoothDevice) {
        handleDevice(result)
    }

    /**
     * Stops the scan and tries again after 10 s. The message reverts to "Scanning" after 1500 ms.
     */
    override fun onScanFailed() {
        Log.i(tag, "onScanError")
        showStatus("Error Starting Scan, Restarting", true)
        scanner.stopScan()
        Handler().postDelayed({ scanner.startScan() }, restartDelayMs)
    }

    /**
     * Both scan callbacks go through handleDevice, so they share the same name filter and
     * connection gate.
     */
    override fun onScanResult(result: ScanResult) {
        handleDevice(result.device)
    }

    /**
     * Both items go through runExclusive, so until onResume clears actionInProgress, a second
     * selection does nothing while still returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                runExclusive {
                    pendingAction = 3
                    MessageLauncher.showMessage(context, activity, AppConstants.versionInfo)
                }
                return true
            }
            R.id.action_exit -> {
                runExclusive {
                    pendingAction = 3
                    MessageLauncher.showMessageForResult(
                        context,
                        activity,
                        "Would you like to exit the application?",
                        "OK",
                        "Cancel",
                        true,
                        51
                    )
                }
                return true
            }
            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Teardown is skipped while an action started through runExclusive is in progress, so the
     * connection and scan stay up. The pending 6 s scan restart is removed before unbinding.
     */
    override fun onPause() {
        super.onPause()
        Log.i(tag, "onPause")

        if (!this.actionInProgress) {
            bleController.delayHandler.removeCallbacks(bleController.disconnectTask)

            disconnectBle()
            scanner.stopScan()
        }

    }

    /**
     * The permission check comes first: if it shows a dialog, BLE is not started on this pass.
     * actionInProgress is tested before it is cleared, so the resume that ends an action skips
     * initBleService, because onPause left the service bound.
     */
    override fun onResume() {
        super.onResume()
        Log.i(tag, "onResume")
        if (!checkLocationPermission() && !actionInProgress) {
            initBleService()
            showStatus("Scanning", false)
        }
        actionInProgress = false
        resumeFlag = false
    }
}
