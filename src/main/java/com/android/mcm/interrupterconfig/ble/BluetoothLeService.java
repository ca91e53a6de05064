package com.android.mcm.interrupterconfig.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the core of the bluetooth communication and controller.
 * <br/><br/>
 * A connection to a Bluetooth device is initiated and the GATT
 * service is used to manage communication between devices. Device services
 * and characteristics are discovered to provide access to settings and
 * characteristics. Connect, read, write, notification and discovery commands
 * are routed to the bluetooth device through this service via messages.
 *
 */
public class BluetoothLeService extends Service {
    /**
     * The TAG for class.
     */
    protected static final String logTag = BluetoothLeService.class.getSimpleName();

    /**
     * Flag used to keep process running.
     */
    public static boolean keepRunning = true;

    /**
     * The Bluetooth instance handle.
     */
    protected static BluetoothLeService instance  = null;

    /**
     * The object used to synchronize message handling and shared globals.
     */
    protected final Object stateLock  = new Object();

    /**
     * The Bluetooth Handler messenger instance.
     * This messenger will route messages to the handler.
     */
    private final Messenger messenger  = new Messenger(new ServiceHandler(this));

    /**
     * The Android operating environment.
     */
    protected Context  context  = null;

    /**
     * The remote connector for a device as returned by connectGatt.
     * This object controls communication with the connected device.
     */
    protected BluetoothGatt gatt  = null;

    /**
     * THe bluetooth device scanner instance.
     */
    protected BluetoothLeScanner  leScanner  = null;

    /**
     * The address of the device attached to the gatt.
     */
    protected String gattAddress  = null;

    /**
     * Helper class to implement the bluetooth interface methods.
     */
    protected BluetoothController bleHelper  = null;

    /**
     * Helper class to hold MCM device attributes.
     */
    protected BleDeviceRegistry deviceRegistry  = null;

    /**
     * Helper class to search and very assigned GATT data.
     */
    protected BleDataUtils uuidLookup  = null;

    /**
     * Flag set to true if scanning.
     */
    protected boolean scanning  = false;

    /**
     * The message queue for handling Bluetooth functions in a blocking fashion.
     * This is used to prevent BLE methods from overlapping.
     */
    protected ArrayList<Message>  messageQueue  = new ArrayList<Message>();

    /**
     * Flag is set true when a message is actively executing.
     */
    protected boolean messageBusy  = false;

    /**
     * Message response delay timer.
     */
    protected Handler  handler  = new Handler();

    /**
     * Timeout monitor for state of handler when message pending.
     */
    protected Runnable pendingTimeout  = null;

    /**
     * Timeout value used for scan delay period.
     */
    protected long connectTimeout  = 10 * 1000;

    /**
     * The expected number of devices in system.
     */
    protected long expectedDevices  = 10;

    /**
     * The list of client components to send broadcasts to.
     */
    protected ArrayList<ComponentName> clientComponents  = new ArrayList<ComponentName>();

    /**
     * Store used to mark devices that have invalid services.
     */
    protected SharedPrefsDeviceStore bleStore  = null;

    /**
     * The list of UI Handlers registered to send messages to. Copy-on-write, so a GATT callback
     * thread can send while the main thread adds or removes a handler.
     */
    protected List<Handler>  uiHandlers  = new CopyOnWriteArrayList<Handler>();

    /**
     * When false, services communicate with UI via handler messages.
     * When true, services communicate by sending broadcasts.
     */
    protected boolean broadcastMode  = false;

    /**
     * The status code found in last Bluetooth state change.
     */
    protected int status  = 0;

    /**
     * Firmware version of the device currently known,being used by GATT.
     */
    public static double firmwareVersion;

    /**
     * The broadcast receiver used to receive bluetooth enable state changes.
     * <p/>
     * Note: Sends the initialize status once BLE is enabled.
     */
    private final BroadcastReceiver stateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // check for BLE enabled message
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default applies when the extra is absent, and it matches no adapter
                // state.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                // check if BLE enabled
                if (state == BluetoothAdapter.STATE_ON) {

                    // unregister the broadcast receiver and report the initialize status
                    BluetoothLeService.this.context.unregisterReceiver(stateReceiver);
                    // initializeBle registers this receiver only when the adapter was off. It
                    // unregisters itself on the first STATE_ON, so the deferred initialize status
                    // (code 1, status 0) is sent once.
                    status = 0;
                    sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                            1,
                            status, 0, null);
                    Log.d(logTag, "BER BLE now enabled");
                }
            }
        }
    };

    /**
     * Implements callback methods for GATT events that the app cares about. For
     * example,connection change and services discovered.
     */
    protected final BluetoothGattCallback gattCallback  = new BluetoothGattCallback() {
        /**
         * Called when a characteristic notification is received from the device.
         *
         * @param gatt the GATT service of the characteristic.
         * @param characteristic the Android characteristic instance.
         */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            if (characteristic != null) {

                // update mcmDevice attribute to properly set value
                updateDeviceProperty(characteristic);
            } else {
                Log.e(logTag, "ERROR: oCC...Bluetooth GATT characteristic is null");
            }

            // send characteristic notification to client
            sendCharacteristicUpdate("com.android.mcm.action.DATA_AVAILABLE",
                    "BLE_KEY_CHARACTERISTIC_DATA",
                    61,
                    0, characteristic);
        }

        /**
         * Called when the status of device connection changes.
         *
         * @param gatt the GATT service to which the connection changed.
         * @param status bluetooth status code.
         * @param newState the new state.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            Log.i(logTag, "onConnectionStateChange: " + status + " " + newState);
            // check if GATT is now connected or disconnected
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connect completion (21) carries the GATT status as arg1 and releases the queue
                // taken by a 20 request.
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                        21,
                        status, 0, null);
                resetMessageExec();

                // log connection
                Log.i(logTag, "bGC...connected to GATT server status=" + status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is told about the disconnect (31) before the gatt is closed. After
                // cleanupGatt(true) the gatt is null, and the next connect opens a new one.
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                        31,
                        status, 0, null);
                resetMessageExec();

                // log disconnection
                Log.i(logTag, "bGC...disconnected from GATT server status=" + status + " "
                        + BleServiceConnection.describeGattError(status));
                // clean up GATT object
                cleanupGatt(true);
            }
        }

        /**
         * Called when characteristic read action is requested by user.
         *
         * @param gatt The GATT service for characteristic.
         * @param characteristic The Android characteristic instance.
         * @param status The boolean return code from Android.
         */
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(logTag, "WARNING: oCR...status=" + status + " "
                        + BleServiceConnection.describeGattError(status));
            }
            // Failures still reach the client. The 51 update below is sent in every case and
            // carries the GATT status, so clients must check that status before using the data.
            if ((characteristic != null) && (status == BluetoothGatt.GATT_SUCCESS)) {

                // update mcmDevice attribute to properly set value
                updateDeviceProperty(characteristic);
            } else {
                // log error about GATT and value
                Log.e(logTag, "ERROR: oCR...Bluetooth GATT characteristic is null or GATT_FAILURE");
            }

            // send characteristic notification to client
            sendCharacteristicUpdate("com.android.mcm.action.DATA_AVAILABLE",
                    "BLE_KEY_CHARACTERISTIC_DATA",
                    51,
                    status, characteristic);
            resetMessageExec();
        }


        /**
         * Callback invoked when the characteristic write seems to be completed.
         *
         * @param gatt the GATT service that wrote to characteristic.
         * @param characteristic the Android characteristic.
         * @param status the boolean Android complete status (BluetoothGatt.GATT_XXX).
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(logTag, "WARNING: oCW(onCharacteristicWrite)...status=" + status + " "
                        + BleServiceConnection.describeGattError(status));
            }
            // Failed writes still send the 71 update below with the GATT status. The stored device
            // data is updated only on success.
            if ((characteristic != null) && (status == BluetoothGatt.GATT_SUCCESS)) {

                // update mcmDevice attribute to properly set value
                updateDeviceProperty(characteristic);
            } else {
                // log error about GATT and value
                Log.e(logTag, "ERROR: oCW(onCharacteristicWrite)...Bluetooth GATT characteristic"
                        + " is null or GATT_FAILURE");
            }
            sendCharacteristicUpdate("com.android.mcm.action.DATA_AVAILABLE",
                    "BLE_KEY_CHARACTERISTIC_DATA",
                    71, status, characteristic);
            resetMessageExec();
        }

        /**
         * Called when the services have been discovered. Updates the MCM device object with
         * the device services and then sends notification to connect handler.
         *
         * @param  gatt the GATT service that has discovered peripheral device services.
         * @param  status the boolean Android complete status (BluetoothGatt.GATT_XXX).
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Code 41 is sent whatever the outcome and carries the GATT status. Services are
            // stored on the device only when discovery succeeded and the device is in the
            // registry.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (validateGatt()) {

                    // get the address from the GATT instance
                    final BluetoothDevice btDevice = BluetoothLeService.this.gatt.getDevice();

                    // attempt to find the device linked to GATT instance
                    final BleDeviceConfig mcmDevice = deviceRegistry.findDevice(btDevice);

                    // if MCM device found, add the list of services
                    if (mcmDevice != null) {
                        // populate the services list using GATT object
                        mcmDevice.setServices(BluetoothLeService.this.gatt.getServices());
                        // process the characteristics list from the services list
                        parseCharacteristics(mcmDevice);
                    } else {
                        // log error about GATT and services
                        Log.e(logTag, "ERROR: oSD...Bluetooth GATT device not found in MCM"
                                + " device list");
                    }
                }
            } else {
                Log.w(logTag, "WARNING: oSD...status=" + status + " "
                        + BleServiceConnection.describeGattError(status));
            }
            // post service change notification to connect handler
            sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                    41,
                    status, 0, null);
            resetMessageExec();
        }
    };

    /**
     * The handle for the finalize thread.
     */
    protected ProcessTerminator terminator  = null;

    /**
     * Enqueue commands received by the service.
     * The message is enqueued in the message queue and then executed by the message thread.
     *
     * @param msg the received message that will be handled.
     */
    private void enqueueMessage(final Message msg) {

        // add the message to the message queue
        if (msg != null) {
            synchronized (stateLock) {
                // The Looper recycles a message once handleMessage returns. The queue therefore
                // keeps its own copy, including what, arg1, arg2 and the data bundle.
                final Message bundledMessage  = new Message();
                bundledMessage.copyFrom(msg);
                messageQueue.add(bundledMessage);
                final String messageTag = BleServiceConnection.describeMessageType(bundledMessage.what);
                Log.d(logTag, messageTag + " received (added)" );
                // notify waiting thread to process queue
                try {
                    // This wakes the message thread from its one-second wait, so a new request
                    // starts without waiting out the poll interval.
                    stateLock.notifyAll();
                } catch (IllegalMonitorStateException ie) {
                    // ignored, the message thread also polls the queue
                }
            }
        }
    }

    /**
     * Returns an instance of the BluetoothLeService.
     *
     * @return An instance of the BluetoothLeService.
     */
    public static BluetoothLeService getInstance() {
        // This returns null before onCreate has run and after onDestroy.
        return instance;
    }

    /**
     * Gets the number of expected devices setting.
     *
     * @param context the Activity context.
     * @return the number of devices expected during the BLE scan.
     */
    public static int getExpectedDevices(final Context context) {

        int numExpectedDevices = 10;

        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("bleServicePrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                try {
                    // getInt throws ClassCastException when the key holds a value of another type.
                    // The default of 10 is then kept.
                    numExpectedDevices = prefs.getInt("SCAN_EXPECTED_DEVICES", 10);
                } catch (ClassCastException ce) {
                    Log.e(logTag, "EXCEPTION: lSED", ce);
                }
            }
        }

        return numExpectedDevices;
    }

    /**
     * Gets the scan delay timeout setting.
     *
     * @param context the Activity context.
     * @return the scan delay time in seconds (returns 10 seconds as default).
     */
    public static int getScanTimeout(final Context context) {

        int scanSeconds = 10;

        if (context != null) {
            SharedPreferences prefs =
                    context.getSharedPreferences("bleServicePrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                try {
                    // getInt throws ClassCastException when the key holds a value of another type.
                    // The default of 10 seconds is then kept.
                    scanSeconds = prefs.getInt("SCAN_TIMEOUT", 10);
                } catch (ClassCastException ce) {
                    Log.e(logTag, "EXCEPTION: lST", ce);
                }
            }
        }

        return scanSeconds;
    }

    /**
     *  Parse MCM Device Characteristics from Services List.
     *
     *  This method parse the characteristics list from the services list found on the MCM Device
     *  and updates the pending characteristics list on the MCM device.
     *
     *  @param mcmDevice the MCM device to which the GATT service is bound.
     *  @return result code 0 on success, else non-zero error code.
     */
    protected int parseCharacteristics(final BleDeviceConfig mcmDevice) {
        Log.i(logTag, "pMDCFSL - parse device characteristics from services list");

        // result code, stays an error unless the services list can be parsed
        int returnCode = 1015;
        // if MCM device passed in
        if (mcmDevice != null) {
            // create the services list
            final List<BluetoothGattService> services = mcmDevice.getServices();
            // iterate all services,clear the GATT services discovered
            if ((services != null) && (services.size() > 0)) {
                // The pending list is rebuilt from scratch on every discovery. Only the enabled
                // flag is carried over from the characteristics known before.
                mcmDevice.clearPendingCharacteristics();
                int validServiceCount  = 0;
                // Characteristics are added for every service, including services that are not
                // counted as valid.
                for (BluetoothGattService gattService : services) {
                    // services with a 4 character label other than "Sync" are not counted as valid
                    String service = uuidLookup.uuidToShortLabel(
                            gattService.getUuid().toString());
                    Log.d(logTag,"Service = "+service+" type = "+
                            gattService.getType());
                    if (service.length() == 4 && (!service.equals("Sync"))){
                        Log.d(logTag,"Invalid Service");
                    }
                    else {
                        Log.d(logTag,"Valid Service");
                        ++validServiceCount;
                    }
                    // iterate all the discovered characteristics
                    for (final BluetoothGattCharacteristic gattChar :
                            gattService.getCharacteristics()) {
                        GattCharacteristicDef pendingChar  = new GattCharacteristicDef(
                                gattService.toString(), gattService.getUuid().toString(),
                                gattChar.toString(),gattChar.getUuid().toString(), null,
                                0L, false);


                        // assign the characteristic instance to pending characteristics
                        pendingChar.setCharacteristic(gattChar);

                        // lookup the characteristic already known on the device
                        final GattCharacteristicDef existingChar =
                                mcmDevice.lookupCharacteristic(pendingChar.getServiceUuid(),
                                        pendingChar.getCharacteristicUuid());

                        // if the known characteristic was enabled, enable the new characteristic
                        if ((existingChar != null) && (existingChar.isEnabled())) {
                            // This copies the enabled flag from the characteristic with the same
                            // service and characteristic UUIDs, so a rediscovery keeps
                            // characteristics enabled.
                            pendingChar.setEnabled(true);
                        }

                        // add the pending characteristic to the MCM device
                        if (mcmDevice.addPendingCharacteristic(pendingChar)) {
                            final String hexValue =
                                    BleDataUtils.characteristicToHexString(gattChar);

                            // check if the characteristic was assigned a value
                            if (!hexValue.equals("")) {
                                // print the characteristic value to the log
                                final String uuidDisplay =
                                        uuidLookup.uuidToDisplayName(gattChar.getUuid().toString());
                                Log.d(logTag,"pMDCFSL added char = "+ uuidDisplay +
                                        " val = " + hexValue +
                                        " ro=" + pendingChar.isEnabled());

                            }
                        }

                    }
                }
                //Mark as virtual if there are less than two valid services
                if(validServiceCount < 2) {
                    // Example: three services, two of them with four-character labels other than
                    // "Sync", give a count of 1, so the address is marked in bleStore and 1014 is
                    // returned. 1015 remains only for a null device or a null or empty service
                    // list.
                    bleStore.markGhost(mcmDevice.getAddress());
                    Log.e(logTag, "ERROR: pMDCFSL...MCM device has invalid services");
                    returnCode = 1014;
                }
                else{
                    returnCode = 0;
                }
            } else {
                // log a message saying the device had no services
                Log.e(logTag,
                        "ERROR: pMDCFSL...BLE GATT service list is not populated svcs=" + services);
            }
        } else {
            Log.e(logTag, "ERROR: pMDCFSL...MCM device is null");
        }

        return returnCode;
    }

    /**
     * Removes the UI handler for status messages.
     *
     * @param handler the UI handler to remove.
     */
    public void removeUiHandler(final Handler handler) {
        Log.d(logTag, "removeUiHandler start h=" + handler);
        if (handler != null) {
            uiHandlers.remove(handler);
        }
    }

    /**
     * Resets the state of message execution.
     * This method clears the pending message timer and sets the busy flag to false.
     */
    protected void resetMessageExec() {
        Log.d(logTag, "resetMessageExec");
        if (pendingTimeout != null) {
            // Cancelling the watchdog matters. A timer left over from a finished request would
            // otherwise fire later and release the busy flag of whatever request followed it.
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
        // mark the message queue as not busy
        messageBusy = false;
    }

    /**
     * Posts status messages to the handler.
     * This method will attempt to post the specified message parameters as a
     * message to the registered handler.
     *
     * @param what The message identifier.
     * @param arg1 The first argument to pass.
     * @param arg2 The second argument to pass.
     * @param bundle The data bundle to pass, or null.
     */
    protected void sendUiMessage(final int what, final int arg1, final int arg2,
                                 final Bundle bundle) {

        if (uiHandlers.size() > 0) {
            // An exception ends the loop, so handlers after the failing one do not receive this
            // message.
            try {
                for (Handler handler : uiHandlers) {
                    // Each handler gets its own Message, since a Message can be sent only once.
                    // The same Bundle instance is attached to every one of them.
                    final Message statusMessage  = handler.obtainMessage();
                    statusMessage.what = what;
                    statusMessage.arg1 = arg1;
                    statusMessage.arg2 = arg2;

                    // add the bundle data to message
                    if (bundle != null) {
                        statusMessage.setData(bundle);
                    }

                    handler.sendMessage(statusMessage);
                }
            } catch (IllegalStateException se) {
                // handler was not available to receive message
                Log.e(logTag, "EXCEPTION: sUM", se);
            } catch (NullPointerException ne) {
                // handler was not available to receive message
                Log.e(logTag, "EXCEPTION: sUM", ne);
            }
        }
    }

    /**
     * Sends a status UI message that includes a string data value in the message bundle.
     *
     * @param what The message identifier.
     * @param arg1 The first argument to pass.
     * @param arg2 The second argument to pass.
     * @param dataKey the string data key for the bundle.
     * @param dataValue the string data value for bundle.
     */
    protected void sendStatusBundle(final int what, final int arg1, final int arg2,
                                    final String dataKey,final String dataValue) {

        // bundle that is passed to connection status handler
        Bundle statusBundle  = null;

        //add the connect info to the bundle
        if (dataValue != null) {
            // No bundle is attached when dataValue is null, even if a key was given.
            statusBundle = new Bundle();
            final String finalDataKey =
                    (dataKey == null ) ? "BLE_KEY_GENERIC_STRING" : dataKey;
            statusBundle.putString(finalDataKey, dataValue);
        }

        // send handler message containing connection bundle
        sendUiMessage(what, arg1, arg2, statusBundle);
    }

    /**
     * Sends a status UI message that includes a characteristic in the message bundle.
     *
     * @param what The message identifier.
     * @param arg1 The first argument to pass.
     * @param dataKey the data key for the bundle.
     * @param characteristic the data value for bundle.
     */
    protected void sendCharacteristicBundle(final int what, final int arg1, final String dataKey,
                                            final BluetoothGattCharacteristic characteristic) {

        // bundle that is passed to app handler
        Bundle statusBundle  = null;

        //add the characteristic and key to bundle
        if ((dataKey != null) && (characteristic != null)) {
            // A null key or a null characteristic sends the message with no bundle.
            // onCharacteristicChanged can pass a null characteristic.
            statusBundle = new Bundle();
            final String uuidDisplay =
                    BleDataUtils.buildCharacteristicDataString(characteristic);
            statusBundle.putString(dataKey, uuidDisplay);
        }

        // send handler message containing characteristic bundle
        sendUiMessage(what, arg1, 0, statusBundle);
    }

    /**
     * Sends status notification to app.
     * This method uses broadcast or message mode to communicate
     * with the app depending on which mode is enabled.
     *
     * @param action the name of the action to broadcast.
     * @param msgKey the name of the message key to delivery via status message.
     * @param msgCode the integer message code to delivery via status message.
     * @param status the BLE status code to delivery via status message or broadcast.
     * @param units the units number to delivery via status message.
     * @param value the value to delivery via status message or broadcast.
     */
    protected void sendServiceStatus(final String action, final String msgKey,
                                     final int msgCode,
                                     final int status,
                                     final int units,
                                     final String value) {

        // check if broadcast mode enabled
        if (broadcastMode) {
            // Broadcast mode drops msgKey and units. Handler mode ignores action and sends msgCode
            // as what, status as arg1 and units as arg2.
            if (action != null) {
                broadcastStatus(action, msgCode, status, value);
            } else {
                Log.e(logTag, "ERROR: sUU...action is null");
            }
        } else {
            // send handler message notification via general status
            sendStatusBundle(msgCode, status, units, msgKey, value);
        }

    }
    /**
     * Sends characteristics received from the peripheral device.
     *
     * @param action if during broadcast, the GATT action that occurred.
     * @param dataKey if during messages, the bundle key to use.
     * @param msgCode the message code to be used.
     * @param status the GATT status from the action, or BLUETOOTH status from controller.
     * @param characteristic the characteristic to send, or null.
     */
    protected void sendCharacteristicUpdate(final String action, final String dataKey,
                                            final int msgCode,
                                            final int status,
                                            final BluetoothGattCharacteristic characteristic) {
        // check if broadcast mode enabled
        if (broadcastMode) {
            if (action != null) {
                broadcastCharacteristic(action, msgCode, status, characteristic);
            } else {
                Log.e(logTag, "ERROR: sUU...action is null");
            }
        } else {
            // send handler message notification via general status (key+string data)
            sendCharacteristicBundle(msgCode, status, dataKey, characteristic);
        }
    }

    /**
     * Set the broadcast mode used to send data to app.
     *
     * @param broadcastEnable true to enable broadcast mode, false for handler messages.
     */
    public void setBroadcastMode(final boolean broadcastEnable) {

        this.broadcastMode = broadcastEnable;

    }

    /**
     * Attempts to exit the scan in response to user action.
     *
     * @param onTerminate if true, then this method is called while exiting.
     */
    protected void stopScan(final boolean onTerminate) {

        Log.d(logTag, "stopScan...start ot="+onTerminate);
        if (leScanner == null || !scanning) {
            Log.w(logTag, "WARNING: bSpS...Bluetooth LE scanner is null ("
                    + leScanner + ") or not scanning (" + scanning + ")");
        } else {

            // start the stop scan thread when terminating
            if (onTerminate) {
                final Runnable sLeTask = new Runnable() {
                    @Override
                    public void run() {
                    }
                };

                final Thread stopLeThread  = new Thread(sLeTask);
                stopLeThread.start();
            }

        }
    }

    /**
     * Updates the MCM device attributes.
     *
     * @param characteristic the updated characteristic to apply to device.
     */
    protected void updateDeviceProperty(final BluetoothGattCharacteristic characteristic) {
        // characteristic must be non-null because its UUID is read before any check. The GATT
        // callbacks call this method only after their own null check.
        Log.i(logTag,"updateMcmDeviceActiveProperty char = "
                + uuidLookup.uuidToDisplayName(characteristic.getUuid().toString()));
        // get the address from from GATT instance for device
        if (validateGatt()) {
            final BluetoothDevice btDevice = gatt.getDevice();
            final BleDeviceConfig mcmDevice = deviceRegistry.findDevice(btDevice);

            // if MCM device found, then set the characteristic data
            if (mcmDevice != null) {
                //use and match UUIDs
                GattCharacteristicDef gattCharacteristic = mcmDevice.findCharacteristic(
                        characteristic.getService().getUuid().toString(),
                        characteristic.getUuid().toString());
                Log.i(logTag, "BLEPROPERTY: "+gattCharacteristic);
                byte temp[] = characteristic.getValue();
                if (temp != null) {
                    // The whole value is stored. A null value leaves the stored data unchanged.
                    gattCharacteristic.setData(temp, temp.length, true);
                }
            }
            // log the updated characteristic value
            final String hexValue = BleDataUtils.characteristicToHexString(characteristic);
            Log.d(logTag, "uMDAP(updateMcmDeviceActiveProperty)...setting property "
                    + uuidLookup.uuidToDisplayName(characteristic.getUuid().toString())
                    + " bytes to: " + hexValue);

            // the 2A26 characteristic holds the firmware revision string
            if(characteristic.getUuid().toString().split("-")[0].contains("2A26".toLowerCase())) {
                // UUID.toString() gives lowercase hex, so the match above uses the first segment
                // in lowercase. For example, "00002a26-0000-1000-8000-00805f9b34fb" gives
                // "00002a26".
                String str = new String(characteristic.getValue());
                try {
                    // The version is parsed from the text after the first "v", so "v1.5" gives
                    // 1.5. Without a "v", indexOf returns -1 and the whole string is parsed, so
                    // "2.3" gives 2.3.
                    firmwareVersion = Double.parseDouble(str.substring(str.indexOf("v") + 1));
                }
                catch (Exception e) {
                    // Any text after the first "v" that is not a plain number falls back to 1.0.
                    // For example, "v1.2.3" becomes 1.0.
                    firmwareVersion =1.0;
                }
            }
        } else {
            // log error about GATT and value
            Log.e(logTag, "ERROR: uMDAP(update device active property)...Bluetooth"
                    + " GATT device not found in MCM device list or characteristic is null");
        }
    }

    /**
     * Verifies that the GATT object is available and not null.
     *
     * @return boolean true if the GATT is not null.
     */
    protected boolean validateGatt() {

        // return flag set true if object is not null
        boolean status = false;

        // validate the GATT object
        Log.i(logTag,"validateBluetoothGatt");
        // Only null is checked. After disconnect() the gatt stays non-null until the disconnect
        // callback closes it, so a true result does not mean the device is connected.
        if (gatt != null) {
            Log.d(logTag, "GATT not null");
            status = true;
        } else {
            Log.e(logTag, "vBG ERROR invalid Bluetooth GATT object");
        }

        // return the status
        return status;
    }

    /**
     * Adds the Bluetooth device to the device registry.
     *
     * @param mcmDevice the Bluetooth device to be added
     * @return the result of adding the device to the registry
     */

    public boolean checkDevice(final BleDeviceConfig mcmDevice) {
        boolean addStatus = false;
        if(deviceRegistry.addDevice(mcmDevice)){
            addStatus = true;
        }
        return addStatus;
    }

    /**
     * Registers the UI handler to send status messages on.
     * This handler will be used when broadcast mode is disabled in the service and
     * the service will instead send message notifications to this handler.
     *
     * @param handler the UI handler to use for sending messages.
     */
    public void addUiHandler(final Handler handler) {

        // Null handlers and handlers already registered are ignored, so each handler receives one
        // copy of every message.
        Log.d(logTag, "addUiHandler start h=" + handler);
        // check the handler passed in is not null
        if ((handler != null) && (!uiHandlers.contains(handler))) {

            // add the handler to list
            uiHandlers.add(handler);
        }
    }

    /**
     * Creates the message thread used to handle system commands in a blocking manner.
     * This method creates the message thread to process messages
     * on long running actions like connect and scan for BLE devices.
     */
    protected void startMessageThread() {

        Log.i(logTag, "aHM starting...");
        // create the message handling thread
        final Thread messageThread  = new Thread(new Runnable() {
            @Override
            public void run() {

                // start loop as long as incoming message queue is not null
                while ((messageQueue != null)) {
                    synchronized (stateLock) {
                        // wait while there are no enqueued messages
                        try {
                            // This waits up to one second for the notifyAll in enqueueMessage. The
                            // timeout also makes the thread recheck messageQueue, so the thread
                            // ends soon after onDestroy sets the queue to null.
                            stateLock.wait(1000);
                        } catch (InterruptedException ie) {
                            // proceed to check the queue
                        } catch (IllegalMonitorStateException me) {
                            // proceed to check the queue
                        }
                        // process the queue while it holds messages
                        while ((messageQueue != null) && (messageQueue.size() > 0)) {

                            if (!messageBusy) {
                                // get the next item on the queue (FIFO)
                                messageBusy = true;
                                // Only one request runs at a time. messageBusy stays true until
                                // resetMessageExec runs, from a GATT callback or from an
                                // executeMessage case that finishes at once, or until the
                                // pendingTimeout posted by monitorMessageExec fires. A request
                                // that cannot be started gets no callback, so it holds the queue
                                // for the whole timeout.
                                final Message outgoingMessage = messageQueue.remove(0);

                                // check if the message requires a delay before sending
                                if (outgoingMessage.arg1 != 0) {
                                    try {
                                        Log.d(logTag, "autoHandleMessages inserting delay="+outgoingMessage.arg1);
                                        // A non-zero arg1 is a delay in milliseconds before the
                                        // request runs, so arg1 = 500 pauses half a second. The
                                        // sleep happens inside the stateLock block, so
                                        // enqueueMessage callers wait until it ends.
                                        Thread.sleep(outgoingMessage.arg1);

                                    } catch (InterruptedException e) {
                                        // proceed to process this message
                                    }
                                    catch(IllegalMonitorStateException ie){}
                                }

                                // process the incoming message
                                final String  messageTag = BleServiceConnection.describeMessageType(outgoingMessage.what);
                                Log.d(logTag, "autoHandleMessages "+messageTag+"...");
                                // The watchdog is posted before executeMessage runs. If it were
                                // posted after, a fast callback could run resetMessageExec before
                                // the timer existed, and the late timer would then clear the busy
                                // flag of the next request. Cases that finish at once call
                                // resetMessageExec, which cancels this timer.
                                monitorMessageExec(outgoingMessage.what);
                                executeMessage(outgoingMessage);
                            }

                            try {
                                // hold 20ms from last message
                                stateLock.wait(20);
                            } catch (InterruptedException ie) {
                                // proceed to check the queue
                            } catch (IllegalMonitorStateException me) {
                                // proceed to check the queue
                            }
                        }
                    }
                }
            }
        });

        // start the message thread
        messageThread.start();
    }

    /**
     * Initiate connection to BLE device.
     *
     * @param address The device address of the destination device.
     *
     * @return 0 if a new connection attempt was initiated, 200000 if an existing
     *         connection is used, else an error code.
     */
    protected int connect(final String address) {
        Log.d(logTag, "bleConnect start...");

        String addrInfo = " address:" + address;
        final BluetoothAdapter adapter = bleHelper.getAdapter();
        int status;
        if (adapter != null) {
            // check the address was specified
            if (address == null) {
                status = 1006;
                Log.e(logTag, "ERROR: bC...unspecified address");
                // check if connection already exists
            } else if ((gatt != null) && (gattAddress != null) && (gattAddress.equals(address))) {
                try {
                    if (gatt.connect()) {
                        // 200000 marks reuse of the gatt already bound to this address.
                        // executeMessage reports it as connect complete (21) instead of waiting
                        // for a callback.
                        status = 200000;
                        Log.i(logTag, "bC...using existing connection to" + addrInfo);
                    } else {
                        status = 1009;
                        Log.e(logTag, "ERROR: bC1...attempting to reconnect to" + addrInfo);
                    }
                } catch(final Exception ge){
                    status = 1009;
                    Log.e(logTag, "ERROR: bC2...attempting to reconnect to" + addrInfo,ge);
                }
            } else {
                try {
                    // check if BLE enabled
                    if (bleHelper.isAdapterEnabled()) {
                        // get the remote device based on address
                        final BluetoothDevice  device = bleHelper.getAdapter().getRemoteDevice(address);
                        if (device != null) {
                            // autoConnect is false, so this is a direct connection attempt. The
                            // outcome arrives in gattCallback.onConnectionStateChange. A gatt
                            // left from another address is closed first, freeing its link.
                            closeGatt();
                            gatt = device.connectGatt(this, false, gattCallback);
                            // check if the attach succeeded
                            if (validateGatt()) {
                                status = 0;
                                Log.i(logTag,"bC...new connection to device at"
                                        + addrInfo+" type="
                                        + BleDeviceRegistry.describeDeviceType(device));
                                // gattAddress is set only after connectGatt returns a gatt object,
                                // so a failed attempt never takes the reuse path above.
                                gattAddress = address;
                            } else {
                                status = 1008;
                                Log.e(logTag,"ERROR: bC...connecting to device at" + addrInfo + " type="
                                        + BleDeviceRegistry.describeDeviceType(device));
                            }
                        } else {
                            status = 1007;
                            Log.e(logTag,"ERROR: bC...device not found at" + addrInfo);
                        }
                    } else {
                        status = 1004;
                        Log.e(logTag, "ERROR: bC...Bluetooth not enabled");
                    }
                } catch (final IllegalArgumentException iae) {
                    // getRemoteDevice throws IllegalArgumentException for a string that is not a
                    // valid Bluetooth address. That case is reported with the same code as a
                    // failed connectGatt.
                    status = 1008;
                    Log.e(logTag, "EXCEPTION: bC...connecting to device at" + addrInfo, iae);
                }
            }
        } else {
            status = 1003;
            Log.e(logTag, "ERROR: bC...Bluetooth adapter is null");
        }

        return status;
    }

    /**
     * Tears down the Bluetooth connection to the peripheral device.
     *
     * @return int return code, 0 if the connection was released, else an error code.
     */
    protected int disconnect() {
        Log.d(logTag, "bleDisconnect start...");

        // initialize the return code to success
        int status = 0;

        if (validateGatt()) {
            // disconnect the GATT and set return code to success
            // - this triggers a callback to onConnectionStateChange
            gatt.disconnect();
            // Only the address and flags are cleared here. The gatt object stays, so the
            // disconnect callback can still arrive and close it through cleanupGatt(true).
            // Clearing gattAddress also means the next connect to the same address opens a new
            // gatt rather than reusing this one.
            cleanupGatt(false);
            status = 0;
        } else {
            status = 1010;
            Log.w(logTag, "WARNING: bD...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Requests a read of a characteristic from the connected device.
     *
     * @param characteristic The Bluetooth GATT characteristic to read.
     * @return 0 if the request was initiated successfully, else an error code.
     */
    protected int readCharacteristic(BluetoothGattCharacteristic characteristic) {
        final String uuidDisplay =
                uuidLookup.uuidToDisplayName(characteristic.getUuid().toString());
        Log.d(logTag, "bleReadCharacteristic char = "
                + ((characteristic.getUuid() == null) ? "null" : uuidDisplay));

        // initialize the return code to success
        int status = 0;
        // check if the GATT server is connected
        if (validateGatt()) {
            // The result arrives in onCharacteristicRead as code 51. When the read cannot be
            // started, 1021 is returned and no callback follows.
            if (gatt.readCharacteristic(characteristic)) {
                status = 0;
            } else {
                status = 1021;
            }
        } else {
            status = 1010;
            Log.e(logTag, "ERROR: bRC...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Sets the notification enabled state for a specific characteristic.
     *
     * @param characteristic The Bluetooth GATT characteristic to broadcast.
     * @param enabled Set true to enable notification.
     * @return 0 if notification state was set successfully, else an error code.
     */
    protected int setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        Log.d(logTag, "bleSetCharacteristicNotification"
                + " chara=" + ((characteristic == null) || (characteristic.getUuid() == null)
                ? "null" : characteristic.getUuid().toString())
                + " enabled=" + enabled);

        // initialize the return code to failure
        int status = 1022;

        // check if the GATT server is connected
        if (validateGatt()) {
            // check the characteristic was specified
            if (characteristic != null) {
                // enable notifications on the remote characteristic
                if (gatt.setCharacteristicNotification(characteristic, enabled)) {
                    // No GATT callback follows setCharacteristicNotification, so a set request
                    // (60) releases the queue as soon as it has run.
                    status = 0;
                }
            } else {
                Log.e(logTag, "ERROR: bSCN...characteristic is null");
            }
        } else {
            status = 1010;
            Log.e(logTag, "ERROR: bSCN...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Issues a discover services request to connected GATT client.
     * The request is posted to the main thread.
     *
     * @return always 0.
     */
    protected int discoverServices() {

        int status  = 0;

        // have the UI thread perform the service discovery request
        final Handler handler  = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // search for services
                if (validateGatt()) {
                    // This is posted to the main looper. The result comes back through
                    // onServicesDiscovered as code 41, which also releases the queue.
                    gatt.discoverServices();
                }
            }
        });

        // The 40 status sent by executeMessage is therefore always 0, even when there is no gatt
        // and no discovery is started.
        return status;
    }

    /**
     * Writes the specified characteristic value to the peripheral device.
     * <p>
     * The result is reported by callback onCharacteristicWrite.
     * <p/>
     *
     * @param characteristic The Android GATT characteristic.
     * @return 0 if the write was initiated, else an error code.
     */
    protected int writeCharacteristic(final BluetoothGattCharacteristic characteristic) {

        final String uuidDisplay =
                uuidLookup.uuidToDisplayName(characteristic.getUuid().toString());
        Log.d(logTag, "bleWriteCharacteristic char = "
                + ((characteristic.getUuid() == null) ? "null" : uuidDisplay));

        // initialize the return code to failure
        int status = 1023;

        // check if the GATT server is connected
        if (validateGatt()) {
            // The result arrives in onCharacteristicWrite as code 71. When the write cannot be
            // started, 1023 is returned and no callback follows.
            if (gatt.writeCharacteristic(characteristic)) {
                status = 0;
            } else {
                status = 1023;
            }
        } else {
            status = 1010;
            Log.e(logTag, "ERROR: bWC...Bluetooth not connected to device");
        }

        return status;
    }
    /**
     * Sends updates in a broadcast to all client components.
     *
     * This method broadcasts updates to all registered clients.
     *
     * @param action the name of the action to broadcast.
     * @param msgCode the message code indicating which action occurred.
     * @param status the status of the message from GATT.
     * @param characteristic in update, the characteristic to broadcast.
     */
    protected void broadcastCharacteristic(final String action, final int msgCode,
                                           final int status,
                                           final BluetoothGattCharacteristic characteristic) {

        // check that there is one or more clients to send to
        if (clientComponents.size() > 0) {
            // send the status to all registered clients
            final String sinfo = BleDataUtils.buildCharacteristicDataString(characteristic);

            for (int intentNdx = 0; intentNdx < clientComponents.size(); intentNdx++) {
                // The explicit component limits each broadcast to one registered client. The index
                // is always in range here, so buildIntent does not return null in this loop.
                Intent statusIntent = buildIntent(intentNdx, action, msgCode, status);
                if (sinfo != null) {
                    statusIntent.putExtra("com.android.mcm.extra.BLE_UPDATE_SINFO", sinfo);
                }
                sendBroadcast(statusIntent);
            }
        }
    }

    /**
     * Sends updates in a broadcast to all client components.
     *
     * This method broadcasts updates to all registered clients.
     *
     * @param action the name of the action to broadcast.
     * @param msgCode the message code indicating which action occurred.
     * @param status the status of the message from GATT.
     * @param symbolicInfo the string information to broadcast.
     */
    protected void broadcastStatus(final String action, final int msgCode, final int status, final String symbolicInfo) {

        // check that there is one or more clients to send to
        if (clientComponents.size() > 0) {
            // send the status to all registered clients
            for (int intentNdx = 0; intentNdx < clientComponents.size(); intentNdx++) {
                // As in broadcastCharacteristic, each registered client gets its own intent
                // addressed to its component.
                Intent statusIntent = buildIntent(intentNdx, action, msgCode, status);
                if (symbolicInfo != null) {
                    statusIntent.putExtra("com.android.mcm.extra.BLE_UPDATE_SINFO", symbolicInfo);
                }
                sendBroadcast(statusIntent);
            }
        }
    }


    /**
     * Builds the Intent used to broadcast an update.
     *
     * This method creates the intent or the component with an update
     * request describing an action and an integer constant result.
     *
     * @param componentIndex component to which the intent is being built.
     * @param action the name of the action to broadcast.
     * @param msgCode the message code indicating which action occurred.
     * @param status the status of the message from GATT.
     * @return Intent the intent built to broadcast data.
     */
    protected Intent buildIntent(final int componentIndex, final String action, final int msgCode,
                                 final int status) {

        // initialize the intent to  null;
        Intent statusIntent  = null;

        // check that the component index is valid
        if ((componentIndex >= 0) && (componentIndex < clientComponents.size())) {

            // create the broadcast with action and return code
            statusIntent = new Intent(action);

            // set the target component
            statusIntent.setComponent(clientComponents.get(componentIndex));

            // add extra intent values to notify component of action and result code
            statusIntent.putExtra("com.android.mcm.extra.BLE_UPDATE_CODE", msgCode);
            statusIntent.putExtra("com.android.mcm.extra.BLE_UPDATE_IINFO", status);

        }

        // return the intent to caller
        return statusIntent;

    }

    /**
     * Cleans up the GATT state.
     *
     * @param all if true, the GATT object is also closed.
     */
    protected void cleanupGatt(final boolean all) {
        Log.d(logTag, "cleanupGatt start...all=" + all);
        // With all false the gatt object is kept. Closing it here would stop its remaining
        // callbacks, including the disconnect notice that finishes a 30 request.
        if (all) {
            closeGatt();
        }
        gattAddress = null;
        scanning = false;
        status = 0;
    }

    /**
     * Called To return the communication channel to the service.
     *
     * @param intent The Intent that was used to bind to this service,
     *               as given to Context.bindService. Note that any extras
     *               that were included with the Intent at that point will
     *               not be seen here.
     * @return Return an IBinder through which clients can call on to the
     *         service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Clients send requests through this Messenger. The requests reach ServiceHandler on the
        // main thread and are queued by shouldDeferMessage.
        return messenger.getBinder();
    }

    /**
     * Initializes the Bluetooth BLE service.
     *
     * This method creates the Bluetooth helper classes, loads the scan
     * settings and starts the message thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the state variables to issue BluetoothGATT calls
        Log.d(logTag, "onCreate");
        context = this;
        // getInstance returns this service from here until onDestroy clears it.
        instance = this;

        // The helpers must exist before startMessageThread runs, because queued requests use
        // bleHelper, uuidLookup and deviceRegistry.
        bleStore = new SharedPrefsDeviceStore(context);
        //bluetooth helper class for some exposed methods
        bleHelper = new BluetoothController();
        //Utility class to GATT and UUID
        uuidLookup = new BleDataUtils();
        //Holder class to cut dependency
        deviceRegistry = new BleDeviceRegistry();

        uiHandlers.clear();
        clientComponents.clear();
        bleHelper.release();

        // create the scan task timeout
        connectTimeout = getScanTimeout(context) * 1000;
        // The scan timeout above is read in seconds and multiplied by 1000. The default of 10
        // gives 10000 ms, which monitorMessageExec uses for scan start.
        expectedDevices = getExpectedDevices(context);

        // initialize the GATT objects
        cleanupGatt(true);

        // initialize the message thread to process all incoming messages
        startMessageThread();
    }

    /**
     * Disposes of the resources used by the Bluetooth BLE service.
     *
     * This method clears the handlers and queue, disconnects the GATT and
     * starts the thread that terminates the process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(logTag, "onDestroy");
        context = null;
        instance = null;

        // release the handlers and clients
        uiHandlers.clear();
        clientComponents.clear();

        // clear all pending messages
        synchronized (stateLock) {
            messageQueue.clear();
            // Setting the queue to null under stateLock ends both loops of the message thread at
            // their next check. Requests still queued are dropped without being run.
            messageQueue = null;
        }
        // stop the BLE scanning (if necessary)
        stopScan(false);

        // disconnect the GATT connection
        disconnect();

        // release the remaining resources and terminate the process
        terminator = new ProcessTerminator();
        // ProcessTerminator closes the gatt that disconnect() above left open, releases the helper
        // and then kills this process.
        terminator.start();
    }

    /**
     * Notifies the service that it has been started.
     *
     * @param intent the intent that started the service.
     * @param flags flags reported by the service.
     * @param startId the unique id for the service instance.
     * @return int this service is defined to re-start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after its process is killed,
        // calling this method again with a null intent. The intent is not read here.
        Log.d(logTag, "onStartCommand");

        // restart the service if the process is killed
        return START_STICKY;
    }

    /**
     * Closes the GATT object after a connection is no longer used.
     *
     * This method closes the BluetoothGatt object, and as a result non-binding
     * BLE actions will not be processed and the gatt object will be null.
     */
    protected void closeGatt() {
        Log.d(logTag, "close start...");
        if (gatt != null) {

            gatt.close();
        }
        gatt  = null;
    }

    /**
     * Handles the specified message.
     * This method will process the specified message and perform
     * a request in the Bluetooth service.
     *
     *
     * @param msg the received message request.
     */
    protected void executeMessage(final Message msg) {

        // process the message command type
        switch (msg.what) {
            // Nothing is started here and resetMessageExec is not called. The queue stays blocked
            // until the scan timeout set in monitorMessageExec.
            case 10:
                Log.d(logTag, "MESSAGE_SCAN_START execute");
                final Bundle scanBundle  = msg.getData();
                if (scanBundle != null) {
                    // the scan address is read but not used
                    scanBundle.getString("BLE_KEY_SCAN_ADDRESS");
                }
                break;

            case 11:
                Log.d(logTag, "MESSAGE_SCAN_STOP execute");
                // message scan timed out or  stopped.
                resetMessageExec();
                break;

            case 12:
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
                // these messages should only be sent from the service,
                // print a warning
                Log.w(logTag, "MESSAGE_XXX execute should "
                        + "not be handled by this service:" + msg.what);
                break;

            case 2:
                Log.d(logTag, "MESSAGE_CLOSE execute");
                // The gatt is closed without a disconnect callback, so completion (2) is reported
                // here and the queue is freed at once.
                closeGatt();
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                        2,
                        0, 0, null);
                resetMessageExec();
                break;

            case 1:
                // received an initialize BLE action
                Log.d(logTag, "MESSAGE_INITIALIZE execute");

                // enable BLE (this triggers a broadcast when ready)
                int initCode = initializeBle();
                // A 1004 result is reported later by stateReceiver, once Bluetooth is on.
                if (initCode != 1004) {
                    status = initCode;
                    sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                            1,
                            initCode, 0, null);
                }
                resetMessageExec();
                break;

            case 20:
                // received a message to open a specific device
                Log.d(logTag, "MESSAGE_CONNECT_START execute");

                // get the address string specified in bundle
                final Bundle connectBundle = msg.getData();
                // A missing bundle is reported as 1008, the same code as a failed connectGatt.
                String address = null;
                if (connectBundle != null) {
                    // parse the assigned values in the bundle
                    address =
                            connectBundle.getString("BLE_KEY_CONNECT_ADDRESS");
                    status = connect(address);
                } else {
                    status = 1008;
                }
                // an existing connection is reported as connect complete
                if(status == 200000){
                    sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                            21,
                            0, 0, null);
                    // When the existing connection is reused, the code does not wait for
                    // onConnectionStateChange. It sends the connect-complete code 21 itself and
                    // releases the queue.
                    resetMessageExec();
                }
                else {
                    // This reports the start code 20, with the connect result as arg1 and the
                    // address as string data. A non-zero result means no connection attempt was
                    // started, yet the queue stays busy until the 3000 ms timeout. A result of 0
                    // waits for onConnectionStateChange.
                    sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", "BLE_KEY_CONNECT_ADDRESS",
                            20,
                            status, 0, address);
                }

                break;

            case 30:
                Log.d(logTag, "MESSAGE_DISCONNECT_START execute");
                // disconnect() returns at once. The queue is released by the disconnect callback
                // (31), or after 3000 ms when there was no gatt (1010).
                status = disconnect();
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                        30,
                        status, 0, null);
                break;

            case 40:
                Log.d(logTag, "MESSAGE_DISCOVER_START execute");
                status = discoverServices();
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null,
                        40,
                        status, 0, null);
                break;

            case 50:
                Log.d(logTag, "MESSAGE_CHARACTERISTIC_READ_START execute");
                final Bundle readBundle  = msg.getData();
                // errorParams becomes the string data of the 50 status: null when a characteristic
                // was found, otherwise a short reason.
                String errorParams = "invalid bundle";
                if (readBundle != null) {
                    final BluetoothGattCharacteristic readCharacteristic =
                            getCharacteristicFromBundle(readBundle);
                    if (readCharacteristic != null) {
                        errorParams = null;
                        status = readCharacteristic(readCharacteristic);
                    } else {
                        errorParams = "invalid bundle uuids";
                        status = 1021;
                    }
                } else {
                    status = 1021;
                }
                // bundle that is passed to app handler
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS",
                        "BLE_KEY_CHARACTERISTIC_INFO",
                        50,
                        status, 0, errorParams);
                break;

            // Codes 72, 73 and 70 differ only in the time written to the RTC characteristic:
            // local, sync and UTC respectively. All three report with code 70, and their
            // completion arrives as 71.
            case 72:
                Log.d(logTag, "MESSAGE_CHARACTERISTIC_WRITE_START execute");
                final Bundle localTimeBundle  = msg.getData();
                errorParams = "invalid bundle";

                if (localTimeBundle != null) {
                    final BluetoothGattCharacteristic localTimeChar =
                            getCharacteristicFromBundle(localTimeBundle);
                    // The write is issued only when setValue succeeded. Otherwise 1023 is reported
                    // and nothing is sent to the device.
                    boolean setValueResult = false;
                    if (localTimeChar != null) {
                        // parse the assigned values in the bundle
                        String hexData = null;
                        final String charUuidString =
                                localTimeBundle.getString("BLE_KEY_LIST_CHARACTERISTIC_UUID", null);

                        // check if characteristic needs to be overwritten with the local time
                        if (BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid().equals(charUuidString)) {
                            hexData = BleServiceConnection.toRtcBcd(
                                    BleServiceConnection.getLocalTimeString(true));
                        }
                        // if the RTC is not being overwritten, then use bundled characteristic value
                        else {
                            hexData = localTimeBundle.getString("BLE_KEY_CHARACTERISTIC_DATA", null);
                        }

                        // check if there is a data string to update characteristic value
                        if (hexData != null) {
                            // convert the hex string to bytes
                            final byte[] byteData = BleDataUtils.hexStringToBytes(hexData, false);
                            if (byteData != null) {
                                setValueResult =
                                        localTimeChar.setValue(byteData);
                            }
                        }
                        // errorParams is cleared once the characteristic is found, even when no
                        // value could be set. That case reports 1023 with no reason string.
                        errorParams = null;
                    } else {
                        errorParams = "invalid bundle uuids";
                    }
                    // initiate the write request if the value was set
                    status = setValueResult ? writeCharacteristic(localTimeChar) : 1023;
                } else {
                    status = 1023;
                }

                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS",
                        "BLE_KEY_CHARACTERISTIC_INFO",
                        70,
                        status, 0, errorParams);
                break;

            case 73:
                Log.d(logTag, "MESSAGE_CHARACTERISTIC_WRITE_START execute");
                final Bundle syncTimeBundle  = msg.getData();
                errorParams = "invalid bundle";

                if (syncTimeBundle != null) {
                    final BluetoothGattCharacteristic syncTimeChar =
                            getCharacteristicFromBundle(syncTimeBundle);
                    boolean setValueResult = false;
                    if (syncTimeChar != null) {
                        // parse the assigned values in the bundle
                        String hexData = null;
                        final String charUuidString =
                                syncTimeBundle.getString("BLE_KEY_LIST_CHARACTERISTIC_UUID", null);

                        // check if characteristic needs to be overwritten with the sync time
                        if (BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid().equals(charUuidString)) {
                            hexData = BleServiceConnection.toRtcBcd(
                                    BleServiceConnection.getLocalTimeStringMillis(true));
                        }
                        // if the RTC is not being overwritten, then use bundled characteristic value
                        else {
                            hexData = syncTimeBundle.getString("BLE_KEY_CHARACTERISTIC_DATA", null);
                        }

                        // check if there is a data string to update characteristic value
                        if (hexData != null) {
                            // convert the hex string to bytes
                            final byte[] byteData = BleDataUtils.hexStringToBytes(hexData, false);
                            if (byteData != null) {
                                setValueResult =
                                        syncTimeChar.setValue(byteData);
                            }
                        }
                        errorParams = null;
                    } else {
                        errorParams = "invalid bundle uuids";
                    }
                    // initiate the write request if the value was set
                    status = setValueResult ? writeCharacteristic(syncTimeChar) : 1023;
                } else {
                    status = 1023;
                }

                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS",
                        "BLE_KEY_CHARACTERISTIC_INFO",
                        70,
                        status, 0, errorParams);
                break;

            case 70:
                Log.d(logTag, "MESSAGE_CHARACTERISTIC_WRITE_START execute");
                final Bundle writeBundle  = msg.getData();
                errorParams = "invalid bundle";

                // check if the bundle was assigned
                if (writeBundle != null) {
                    final BluetoothGattCharacteristic writeChar = getCharacteristicFromBundle(writeBundle);

                    // check if the characteristic was found
                    boolean setValueResult = false;
                    if (writeChar != null) {

                        // parse the assigned values in the bundle
                        String hexData = null;
                        final String charUuidString =
                                writeBundle.getString("BLE_KEY_LIST_CHARACTERISTIC_UUID", null);

                        // check if characteristic needs to be overwritten with Sync Time
                        if (BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid().equals(charUuidString)) {
                            final String time = BleServiceConnection.getUtcTimeWithDayOfWeek(true);
                            hexData = BleServiceConnection.toRtcBcd(time);
                        }
                        // if the RTC is not being overwritten, then use bundled characteristic value
                        else {
                            hexData = writeBundle.getString("BLE_KEY_CHARACTERISTIC_DATA", null);
                        }

                        // check if there is a data string to update characteristic value
                        if (hexData != null) {
                            // convert the hex string to bytes
                            final byte[] byteData = BleDataUtils.hexStringToBytes(hexData, false);
                            if (byteData != null) {

                                setValueResult =
                                        writeChar.setValue(byteData);
                            }
                        }
                        errorParams = null;
                    } else {
                        errorParams = "invalid bundle uuids";
                    }
                    // initiate the write request if the value was set
                    status = setValueResult ? writeCharacteristic(writeChar) : 1023;
                } else {
                    status = 1023;
                }
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS",
                            "BLE_KEY_CHARACTERISTIC_INFO",
                            70,
                            status, 0, errorParams);
                break;



            case 60:
                Log.d(logTag, "MESSAGE_CHARACTERISTIC_SET_START execute");
                final Bundle setBundle  = msg.getData();
                errorParams = "invalid bundle";

                // check if the bundle was assigned
                if (setBundle != null) {

                    // check if notify should be enabled or disabled for characteristic
                    final boolean enableNotify =
                            setBundle.getBoolean("BLE_KEY_CHARACTERISTIC_ENABLED", false);

                    final BluetoothGattCharacteristic setChar = getCharacteristicFromBundle(setBundle);
                    if (setChar != null) {
                        errorParams = null;
                        // initiate the notification request
                        status = setNotification(setChar , enableNotify);
                    } else {
                        errorParams = "invalid bundle uuids";
                        status = 1022;
                    }
                } else {
                    status = 1022;
                }

                // bundle that is passed to app handler
                sendServiceStatus("com.android.mcm.action.BLE_SERVICE_STATUS",
                        "BLE_KEY_CHARACTERISTIC_INFO",
                        60,
                        status, 0, errorParams);
                resetMessageExec();
                break;

            default:
                Log.w(logTag, "UNKNOWN MESSAGE execute: " + msg.what);
                break;
        }
    }

    /**
     * Returns the registry of Bluetooth MCM Devices.
     *
     * @return the device registry
     */

    public BleDeviceRegistry getDeviceRegistry(){
        return deviceRegistry;
    }

    /**
     * Returns the firmware version of the MCM Device.
     *
     * @return firmwareVersion
     */


    public double getFirmwareVersion(){
        // firmwareVersion is static, so this is the last value parsed by any instance. It stays
        // 0.0 until a 2A26 characteristic has been read or notified.
        Log.i(logTag, " GET_FIRMWARE_VERSION "+firmwareVersion);
        return firmwareVersion;
    }


    /**
     * Returns the Bluetooth characteristic from bundle.
     * This method finds the characteristic in the GATT stored on the remote device.
     *
     * @param bundle the bundle containing UUID of the characteristic.
     * @return BluetoothGattCharacteristic the Bluetooth GATT characteristic found.
     */
    protected BluetoothGattCharacteristic getCharacteristicFromBundle(final Bundle bundle) {

        // The result stays null when there is no gatt, when the device is not in the registry, or
        // when the lookup finds nothing. The lookup uses the services stored by the last
        // onServicesDiscovered, so discovery (40) must finish before read, write and notify
        // requests can find a characteristic.
        BluetoothGattCharacteristic retChar  = null;

        // get the MCM device based on the the GATT object
        if (validateGatt()) {
            // get the address from the specified MCM device attribute
            final BluetoothDevice device = gatt.getDevice();
            // attempt to find the device linked to GATT instance
            final BleDeviceConfig mcmDevice =  deviceRegistry.findDevice(device);
            // check if we found the MCM device in the list
            if (mcmDevice != null) {
                // grab the services list from the MCM device
                final List<BluetoothGattService> deviceServices = mcmDevice.getServices();

                // lookup the characteristic using the service and characteristic UUIDs
                retChar = uuidLookup.findCharacteristicFromBundle(deviceServices, bundle);

            } else {
                // log error about GATT and services
                Log.e(logTag, "ERROR: gMDCFBI...Bluetooth GATT device not found in MCM device list");
            }
        }
        // return the assigned characteristic to caller
        return retChar;
    }

    /**
     * Filters messages intended for main UI handler.
     *
     * @param msg the message to check.
     * @return true if the message was fielded, false otherwise.
     */
    protected boolean shouldDeferMessage(final Message msg) {

        // perform the message processing request by message type
        boolean status = true;
        switch (msg.what) {

            // Client requests are queued and run one at a time on the message thread, never on
            // this handler's thread. Each request is answered with its own code; for example, a
            // read start is answered with 50 and the read data follows as 51.
            case 10:
            case 11:
            case 40:
            case 20:
            case 30:
            case 1:
            case 2:
            case 50:
            case 70:
            case 72:
            case 73:
            case 60:
                enqueueMessage(msg);
                break;

            // Only the service sends these codes. They return true, so they are dropped without
            // being queued or passed on.
            case 12:
            case 41:
            case 31:
            case 51:
            case 61:
            case 71:
            case 21:
                // these messages should only be sent from the service,
                // print a warning
                Log.w(logTag, "MESSAGE_XXX received should "
                        + "not be handled by this service:" + msg.what);
                break;

            // Returning false passes unknown codes to Handler.handleMessage, whose default
            // implementation does nothing.
            default:
                // do nothing else
                status = false;

                Log.w(logTag, "UNKNOWN MESSAGE received: " + msg.what);

                break;
        }

        return status;

    }

    /**
     * Initializes the Bluetooth environment.
     * This method issues a Bluetooth enable to enable the BLE device if Bluetooth not currently on.
     * This method also initializes the BLE helper class, and calls the required resource release
     * method to free unused resources.
     *
     * @return int the status code returned by the Bluetooth helper initialization.
     */
    protected int initializeBle() {

        // clean up GATT
        cleanupGatt(false);

        // initialize the Bluetooth helper class
        int status = bleHelper.initialize(context);

        // check if BLE on local device is currently disabled
        if (status == 1004) {
            // 1004 means the adapter is off. The receiver is registered before the enable request,
            // so the STATE_ON broadcast cannot be missed. executeMessage skips its own status
            // report for 1004 because stateReceiver sends it.
            Log.d(logTag, "MESSAGE_INITIALIZE BLE not enabled...enabling");
            // set the intent filter for Bluetooth state changed
            final IntentFilter bleFilter  = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            // register the filter for Bluetooth state changes
            context.registerReceiver(stateReceiver, bleFilter);

            // enable Bluetooth on the local device
            final boolean enabled = bleHelper.setBluetoothEnabled(true);
            if (!enabled) {
                // If the enable request is refused, the receiver is removed and 1005 is returned,
                // so executeMessage reports it at once.
                context.unregisterReceiver(stateReceiver);
                status = 1005;
                this.status = status;
            } else {
                this.status = status;
            }
        } else if (status != 0) {
            // free the unused BLE resources and drop the instance
            bleHelper.release();
        }

        // return the success of the action
        return status;
    }

    /**
     * Monitors the message action for a thread blocking condition.
     * This method uses a timer to un-block the message thread after a message executes.
     *
     * @param what the code of the message being monitored.
     */
    protected void monitorMessageExec(final int what) {

        // get expected runtime in millis for specified message type
        long MAX_MESSAGE_EXEC = 3000;
        if (what == 10) {
            // Scan start holds the queue for the scan timeout instead of 3000 ms. With
            // SCAN_TIMEOUT = 15 the queue is blocked for 15000 ms. Case 10 never calls
            // resetMessageExec, so only this timer releases it, and a queued scan stop (11) waits
            // behind it.
            MAX_MESSAGE_EXEC = connectTimeout;
        }
        final String messageTag = BleServiceConnection.describeMessageType(what);
        Log.d(logTag, "monitorMessageExec " + messageTag + "...");

        // create a timer to monitor how long the message was running
        pendingTimeout = new Runnable() {
            @Override
            public void run() {
                // release the busy flag
                messageBusy = false;
                pendingTimeout = null;
                Log.d(logTag, "monitorMessageExec " +messageTag  + " complete");
            }
        };
        // release the busy flag after the expected runtime,
        // this prevents the thread from blocking
        handler.postDelayed(pendingTimeout, MAX_MESSAGE_EXEC);
    }
    /**
     * The UI thread handler to handle device messaging and data send and receive.
     */
    private static class ServiceHandler extends Handler {

        /**
         * Weak reference to Bluetooth Service to handle messages.
         */
        private final WeakReference<BluetoothLeService>  serviceRef;

        /**
         * Constructor for the thread.
         *
         * @param service the Bluetooth service reference.
         */
        ServiceHandler(BluetoothLeService service) {
            // create reference to the Bluetooth service to handle messages
            serviceRef = new WeakReference<BluetoothLeService>(service);
        }

        /**
         * Receives messages from client as well as from BLE events.
         *
         * This method retrieves a reference of the Bluetooth service that is bound
         * to handle communication commands and messages.
         *
         * @param msg the Android message object.
         */
        @Override
        public void handleMessage(final Message msg) {

            // check if the message should be processed by another handler
            final BluetoothLeService service  = serviceRef.get();
            // The weak reference keeps the handler from holding the service alive. Once the
            // service is gone, incoming messages are dropped.
            if (service != null) {
                // filter the incoming events based on the which handler is intended
                if (!service.shouldDeferMessage(msg)) {
                    // message was for this service...handle the request
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Thread that releases the remaining resources and terminates the process.
     */
    private class ProcessTerminator extends Thread {

        /**
         * This method kills the process to release all resources.
         */
        @Override
        public void run() {
            try {
                Log.w(logTag, "TerminateThread");

                // clean up to allow system garbage collection
                cleanupGatt(true);
                leScanner = null;
                bleHelper.release();

                // kill the current process
                Process.killProcess(Process.myPid());
                System.exit(0);
            }catch (Exception ex){
                // ignore error...can't do anything about it anyways
            }
            finally {
                terminator = null;
            }
        }
    }
}
