/*
 * Binds BluetoothLeService, registers a weakly held Handler with the service instance and drives
 * it with Messenger requests. As this code uses them, the request what codes are 1 initialise, 10
 * and 11 scan start and stop, 20 connect, 30 disconnect, 50 read and 70 write. Replies come back
 * on that handler, and dispatchMessage turns each what and arg1 pair into changes of the public
 * state fields and calls to the empty protected hooks, often two per event. Requests work only
 * after onServiceConnected has set messenger and bleService; before that, and after unbindService,
 * they are logged and dropped.
 */
package com.android.mcm.jrapp.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.android.mcm.interrupterconfig.ble.BleDataUtils;
import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;
import com.android.mcm.interrupterconfig.ble.BleDeviceRegistry;
import com.android.mcm.interrupterconfig.ble.BleServiceConnection;
import com.android.mcm.interrupterconfig.ble.GattCharacteristicDef;

import java.lang.ref.WeakReference;

/**
 * Handles the communication between the BluetoothLeService of this package and a UI, the way
 * BleServiceConnection does for the current service: binds the service, registers a UI Handler
 * with it, sends it request messages and hands its replies to the protected hooks. The screens
 * override the hooks they need; each event calls the hook names of both screens.
 */
public class BleServiceCallback implements ServiceConnection {

    private static final String LOG_TAG = BleServiceCallback.class.getSimpleName();

    /**
     * Separates a device name from its serial number or address, e.g. "TH100A#20110042".
     */
    public static final String SEPARATOR = BleServiceConnection.separator;

    private BluetoothLeService bleService = null;                  // the service, once bound
    private Messenger messenger = null;                            // requests go through it
    private ServiceMessageHandler serviceHandler = null;           // replies come to it
    private Handler handler = null;                                // delayed requests
    private Context context = null;
    private Activity activity = null;                              // asked to enable Bluetooth

    /**
     * bound and serviceBound are set and cleared together: true from onServiceConnected, false
     * after unbindService; onServiceDisconnected leaves both unchanged.
     */
    public boolean bound = false;
    public boolean serviceBound = false;
    /** Set from the stored connect-last flag when the service is started. */
    public boolean autoConnect = false;
    public boolean reconnectRequested = false;

    /** 10 idle, 11 scanning, 12 scan complete (a screen may set 12 or 13 at a timeout). */
    public int scanState = 10;
    /** 20 disconnected, 21 connecting, 22 connected, 23 disconnecting, 24 error. */
    public int connectState = 20;
    /** The same states as connectState. */
    public int connectionState = 20;
    /** 30 idle, 31 discovering, 32 done, 33 error. */
    public int discoverState = 30;
    /** 40 idle, 41 reading, then what the read hook returned (42 complete) or 43. */
    public int readState = 40;
    /** 60 idle, 61 writing, then what the write hook returned (62 complete) or 63. */
    public int writeState = 60;

    public BleServiceCallback() {
        // Built on the UI thread, so delayed requests are sent from there.
        handler = new Handler();
    }

    //**********************************************************************************************
    // Service lifecycle
    //**********************************************************************************************

    /**
     * Starts the service, so that it outlives the clients that bind it.
     *
     * @param ctx - the context
     *
     * @return boolean - true if the service was found
     */
    public boolean init(Context ctx) {
        context = ctx;
        // Refreshed on every init, so a changed stored flag takes effect at the next bind.
        autoConnect = BluetoothLeService.isAutoConnectLast(ctx);

        // startService returns null when no matching service component exists; the failure is only
        // logged and returned, never retried.
        ComponentName serviceName = ctx.startService(new Intent(ctx, BluetoothLeService.class));
        if (serviceName == null) {
            Log.e(LOG_TAG, "ERROR: init...could not find service: " + BluetoothLeService.class);
        }
        return serviceName != null;
    }

    /**
     * Binds the service; onServiceConnected follows once it is bound.
     *
     * @param ctx - the context
     *
     * @return boolean - true if the bind was requested
     */
    public boolean bindService(Context ctx) {
        Log.d(LOG_TAG, "bindService " + BluetoothLeService.class.getSimpleName());

        // BIND_AUTO_CREATE creates the service if needed; a true result only means the bind was
        // accepted, and bound stays false until onServiceConnected runs.
        boolean ret = ctx.bindService(new Intent(ctx, BluetoothLeService.class), this, Context.BIND_AUTO_CREATE);
        if (!ret) {
            Log.e(LOG_TAG, "ERROR bS...could not bind to " + BluetoothLeService.class.getSimpleName());
        }
        return ret;
    }

    /**
     * Starts the service and binds it.
     */
    public boolean bind(Context ctx) {
        // init's result is ignored, so the bind is attempted even when startService found no
        // service.
        init(ctx);
        return bindService(ctx);
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * The activity asked to enable Bluetooth when the service finds it off.
     */
    public void attachActivity(Activity act) {
        activity = act;
    }

    /**
     * Removes the UI handler from the service.
     */
    public void release() {
        // Looks the instance up afresh rather than using bleService; if it is gone, the local
        // handler reference is still dropped below.
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service != null && serviceHandler != null) {
            service.removeUiHandler(serviceHandler);
        }
        serviceHandler = null;
    }

    /**
     * Unbinds the service, removes the UI handler and returns every state to idle.
     */
    public void unbindService(Context ctx) {
        Log.d(LOG_TAG, "unbindService bnd=" + bound);

        // Android's unbindService throws for a connection that was never registered, so it is
        // called only after a connection was made.
        if (bound) {
            ctx.unbindService(this);
        }
        release();

        bound = false;
        serviceBound = false;
        bleService = null;
        messenger = null;
        // Resets every state to its initial value, for example scanState back to 10 and
        // connectState to 20, so a later bind starts from idle.
        scanState = 10;
        connectState = 20;
        connectionState = 20;
        discoverState = 30;
        readState = 40;
        writeState = 60;
    }

    public void unbind(Context ctx) {
        unbindService(ctx);
    }

    /**
     * Stops a running scan and disconnects a connected device.
     */
    public void stopAll() {
        // Sends only what the local states show as running: 11 stops a scan in state 11, and 30
        // disconnects in state 22. A connect still at 21 is left alone.
        if (scanState == 11) {
            sendRequest(11, 0, 0, null, null);
        }
        if (connectState == 22) {
            sendRequest(30, 0, 0, null, null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(LOG_TAG, "onServiceConnected to:" + ((name != null) ? name.getClassName() : "UNKNOWN"));

        // The binder becomes the request channel, while the service singleton is used directly for
        // the handler and the device list.
        messenger = new Messenger(service);
        bleService = BluetoothLeService.getInstance();
        if (bleService != null) {
            // The handler holds this object only weakly, so the service's reference to it does not
            // keep this object from being collected.
            serviceHandler = new ServiceMessageHandler(this);
            bleService.addUiHandler(serviceHandler);
            bleService.setBroadcastMode(false);
        }
        else {
            Log.e(LOG_TAG, "ERROR oSC...BLE service object is null");
        }
        // bound is set whether or not the instance was found; sendMessage checks bleService and
        // messenger on its own.
        bound = true;
        serviceBound = true;

        // Both hook names fire in this order, once per connection, with the request channel
        // already set, so hooks may send requests.
        onServiceConnected();
        onBleServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(LOG_TAG, "onServiceDisconnected from:" + ((name != null) ? name.getClassName() : "UNKNOWN"));
        // Only the hook runs; bound, messenger and every state keep their values until
        // unbindService.
        onBleServiceDisconnected();
    }

    //**********************************************************************************************
    // Requests
    //**********************************************************************************************

    /**
     * Sends a request to the service, with one string in its bundle when value is not null.
     */
    public void sendRequest(int what, int arg1, int arg2, String key, String value) {
        Bundle data = null;
        // Without a value no bundle is sent even if a key is given; a null key falls back to
        // BLE_KEY_GENERIC_STRING, so sendRequest(20, 0, 0, null, addr) files addr under that
        // generic key.
        if (value != null) {
            data = new Bundle();
            data.putString((key != null) ? key : "BLE_KEY_GENERIC_STRING", value);
        }
        sendMessage(what, arg1, arg2, data);
    }

    public void setRunState(int what, int arg1, int arg2, String key, String value) {
        sendRequest(what, arg1, arg2, key, value);
    }

    /**
     * Asks the service to initialise Bluetooth.
     *
     * @return boolean - true if the request could be sent
     */
    public boolean initialize() {
        // The status text is set and the request sent before the bound check, so the text changes
        // even when the message is dropped.
        setStatusText("Initializing...");
        sendRequest(1, 0, 0, null, null);
        // Reports only whether a channel existed; the real outcome arrives later as reply 1.
        return (bleService != null && messenger != null);
    }

    /**
     * Starts a scan after the given delay in milliseconds (negative for 200).
     */
    public void startScan(int delay) {
        // Posted on the handler built in the constructor, so it may run after unbindService, and
        // sendMessage then drops it. A delay of 0 posts at once, and -1 becomes 200 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequest(10, 0, 0, null, null);
            }
        }, (delay >= 0) ? delay : 200);
    }

    /**
     * Initialises Bluetooth, then scans after the given delay.
     */
    public void start(int delay) {
        // The scan does not wait for the init reply: request 1 goes at once, and the scan follows
        // after the delay.
        initialize();
        startScan(delay);
    }

    public void connect(String address) {
        // The reply to request 20 reads the address back under the same key for its status text.
        sendRequest(20, 0, 0, "BLE_KEY_CONNECT_ADDRESS", address);
    }

    /**
     * Stops a scan and a connection in progress, then connects to the address.
     */
    public void reconnect(final String address) {
        // Timed from now on the handler: the scan stop goes at once, a disconnect at 300 ms when
        // connected, and the connect at 800 ms, so any disconnect precedes the connect.
        if (scanState == 11) {
            sendRequest(11, 0, 0, null, null);
        }
        // connectState is checked now, not when the delayed disconnect runs.
        if (connectState == 22) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequest(30, 0, 0, null, null);
                }
            }, 300);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(address);
            }
        }, 800);
    }

    public void readSerialNumber() {
        // The only read here with a delay: arg1 600 asks the service to wait 600 ms before
        // reading.
        read(BleDeviceConfig.serialNumber, 600);
    }

    public void readRtc() {
        read(BleDeviceConfig.rtcTimeRead, 0);
    }

    public void readBattery() {
        read(BleDeviceConfig.batteryPercent, 0);
    }

    public void readStartDate() {
        read(BleDeviceConfig.startDate, 0);
    }

    public void readStopDate() {
        read(BleDeviceConfig.stopDate, 0);
    }

    public void readStartTime() {
        read(BleDeviceConfig.startTime, 0);
    }

    public void readStopTime() {
        read(BleDeviceConfig.stopTime, 0);
    }

    public void readOnCycle() {
        read(BleDeviceConfig.onCycle, 0);
    }

    public void readOffCycle() {
        read(BleDeviceConfig.offCycle, 0);
    }

    public void readNightLatch() {
        read(BleDeviceConfig.nightLatch, 0);
    }

    public void writeSync(int flag) {
        // The flag goes as its decimal text, for example 1 becomes "1", with no conversion to a
        // byte string.
        write(BleDeviceConfig.syncFlag, Integer.toString(flag), 0);
    }

    public void writeRtcFlag(int flag) {
        write(BleDeviceConfig.rtcFlag, Integer.toString(flag), 0);
    }

    /**
     * The service replaces the time with its own clock (buildValue) when it writes it.
     */
    public void writeRtcTime(String time, int delay) {
        // delay becomes arg1, so this write can be deferred like readSerialNumber.
        write(BleDeviceConfig.rtcTimeWrite, BleServiceConnection.toRtcBcd(time), delay);
    }

    public void writeStartDate(String date) {
        // The date text is converted by the BleServiceConnection helper and not checked here; the
        // time writes below do the same with hour and minute text.
        write(BleDeviceConfig.startDate, BleServiceConnection.toDateBcd(date), 0);
    }

    public void writeStopDate(String date) {
        write(BleDeviceConfig.stopDate, BleServiceConnection.toDateBcd(date), 0);
    }

    public void writeStartTime(String time) {
        write(BleDeviceConfig.startTime, BleServiceConnection.toHourMinuteBcd(time), 0);
    }

    public void writeStopTime(String time) {
        write(BleDeviceConfig.stopTime, BleServiceConnection.toHourMinuteBcd(time), 0);
    }

    public void writeOnCycle(int value) {
        write(BleDeviceConfig.onCycle, BleServiceConnection.toThreeByteHex(value), 0);
    }

    public void writeOffCycle(int value) {
        write(BleDeviceConfig.offCycle, BleServiceConnection.toThreeByteHex(value), 0);
    }

    public void writeNightLatch(int latch) {
        // Only 1 turns the latch on; any other value, for example 2 or -1, sends "00".
        write(BleDeviceConfig.nightLatch, (latch == 1) ? "01" : "00", 0);
    }

    /**
     * Writes the serial number a simulated device reads back ("13").
     */
    public void writeDummySerialNumber() {
        write(BleDeviceConfig.serialNumber, "13", 0);
    }

    /**
     * Names the characteristic by its service and characteristic UUIDs and sends request 50 with
     * the delay in arg1; replies return as 50, then 51 with the data.
     */
    private void read(GattCharacteristicDef chara, int delay) {
        Log.i(LOG_TAG, "INFO: read " + chara.getCharacteristicUuid());

        Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", chara.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", chara.getCharacteristicUuid());
        sendMessage(50, delay, 0, data);
    }

    /**
     * Like read, plus the value under BLE_KEY_CHARACTERISTIC_DATA, sent as request 70; replies
     * return as 70, then 71.
     */
    private void write(GattCharacteristicDef chara, String value, int delay) {
        Log.i(LOG_TAG, "INFO: write " + chara.getCharacteristicUuid() + " value=" + value);

        Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", chara.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", chara.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", value);
        sendMessage(70, delay, 0, data);
    }

    /**
     * Sends a message to the service; arg1 of a request is the delay before it runs.
     */
    private void sendMessage(int what, int arg1, int arg2, Bundle data) {
        // Both fields are set only by onServiceConnected; otherwise the message is logged and
        // dropped, and nothing is queued for later.
        if (bleService != null && messenger != null) {
            // Message.obtain takes a message from the global pool rather than allocating a new
            // one.
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            if (data != null) {
                message.setData(data);
            }
            try {
                // A failed send, for example a RemoteException when the service process is gone,
                // is logged and not rethrown, so the caller is not told.
                messenger.send(message);
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "EXCEPTION: sM...sending message " + what, ex);
            }
        }
        else {
            Log.e(LOG_TAG, "ERROR: sM...service is not bound, message " + what);
        }
    }

    private void requestBluetoothEnable() {
        // With no attached activity the prompt is skipped; 10001 is the request code the
        // activity's onActivityResult receives.
        if (activity != null) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10001);
        }
    }

    //**********************************************************************************************
    // Devices
    //**********************************************************************************************

    /**
     * @return the devices found by the last scan, or null before the service is bound
     */
    public BleDeviceRegistry getScanResults() {
        return (bleService != null) ? bleService.getDeviceList() : null;
    }

    public BleDeviceConfig getDeviceByAddress(String address) {
        BleDeviceRegistry devices = getScanResults();
        return (devices != null) ? devices.findDeviceByAddress(address) : null;
    }

    public BleDeviceConfig getDeviceBySerial(String serial) {
        BleDeviceRegistry devices = getScanResults();
        // A linear search on the alias, where setSerialNumber stores serial numbers; the first
        // match wins, and a null serial returns null.
        if (devices != null && serial != null) {
            for (BleDeviceConfig device : devices.getDevices()) {
                if (serial.equals(device.getAlias())) {
                    return device;
                }
            }
        }
        return null;
    }

    public String getDeviceName(String address) {
        BleDeviceRegistry devices = getScanResults();
        return (devices != null) ? devices.getNameByAddress(address) : null;
    }

    /**
     * @return the serial number read from the device at the address, or null
     */
    public String getSerialNumber(String address) {
        BleDeviceConfig device = getDeviceByAddress(address);
        return (device != null) ? device.getAlias() : null;
    }

    /**
     * Stores the serial number of a read response ("uuid#value") on the device at the address.
     *
     * @return boolean - true if the response was a serial number and the device is known
     */
    public boolean setSerialNumber(String response, String address) {
        boolean result = false;
        String uuid = BleDataUtils.parseUuidFromDataString(response);
        BleDeviceConfig device = getDeviceByAddress(address);

        // Needs both a serial number UUID and a device known from the scan; a serial for an
        // address missing from the results is logged and dropped.
        if (uuid != null && uuid.equals(BleDeviceConfig.serialNumber.getCharacteristicUuid()) && device != null) {
            // The text after the last separator becomes the alias and overwrites any earlier one.
            device.setAlias(extractValue(response));
            result = true;
            Log.i(LOG_TAG, "sSN serial number: " + device.getAlias() + " for device at addr: " + address);
        }
        else {
            Log.e(LOG_TAG, "ERROR: sSN not a serial number or no device: " + response + " addr: " + address);
        }
        return result;
    }

    public boolean addSerialNumber(String response, String address) {
        return setSerialNumber(response, address);
    }

    /**
     * @return the text after the last SEPARATOR, or null
     */
    public String extractValue(String text) {
        return BleServiceConnection.getValueAfterSeparator(text);
    }

    /**
     * @return the serial number or address of a "name#serial" or "name#address" choice
     */
    public String getSerialOrAddress(String choice) {
        return extractValue(choice);
    }

    /**
     * @return the scanned device with the given address or serial number, or null
     */
    public BleDeviceConfig findScannedDevice(String serialOrAddress) {
        // Tries the text as an address first, then as a serial; for a choice such as
        // "TH100A#20110042", pass getSerialOrAddress's "20110042", which is then found by serial.
        BleDeviceConfig device = getDeviceByAddress(serialOrAddress);
        return (device != null) ? device : getDeviceBySerial(serialOrAddress);
    }

    /**
     * @return the device the adapter knows at the address although the scan did not see it, or
     *         null when the text is no address
     */
    public BleDeviceConfig findCachedDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress accepts only the upper-case colon form such as 00:11:22:AA:BB:CC;
        // getRemoteDevice then returns a device object without scanning or connecting.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            return new BleDeviceConfig(adapter.getRemoteDevice(address));
        }
        return null;
    }

    //**********************************************************************************************
    // Texts
    //**********************************************************************************************

    public String getConnectErrorMessage(String address) {
        return "Bluetooth Connect Error\ndevice at " + address;
    }

    public String getErrorMessage(String address) {
        return "Bluetooth Disconnect Error\ndevice at " + address;
    }

    /**
     * getPhaseText and getRequestErrorText give the same description of a request code, as
     * getStatusText and getErrorStateText do for a status.
     */
    public String getPhaseText(int request) {
        return BleServiceConnection.describeMessageType(request);
    }

    public String getRequestErrorText(int request) {
        return BleServiceConnection.describeMessageType(request);
    }

    public String getStatusText(int status) {
        return BleServiceConnection.describeStatus(status);
    }

    public String getErrorStateText(int status) {
        return BleServiceConnection.describeStatus(status);
    }

    /**
     * @return the GATT error text, or null for the service's own codes (1000 and above)
     */
    public String getGattErrorText(int status) {
        // For example, status 8 goes to describeGattError, while 1004 yields null.
        return (status < 1000) ? BleServiceConnection.describeGattError(status) : null;
    }

    /**
     * The clock value the service writes to the device: local time, "yy:MM:dd:HH:mm:ss".
     */
    public static String buildValue(boolean align) {
        return BleServiceConnection.getLocalTimeString(align);
    }

    /**
     * @return the hex data string of a clock value made by buildValue
     */
    public static String toDataString(String time) {
        return BleServiceConnection.toRtcBcd(time);
    }

    public static String messageName(int what) {
        return BleServiceConnection.describeMessageType(what);
    }

    public static String gattStatusName(int status) {
        return BleServiceConnection.describeGattError(status);
    }

    public static String scanErrorName(int errorCode) {
        // Maps the ScanCallback failure constants to short texts; unknown codes keep their number,
        // so 7 gives "scan error 7".
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "scan already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "scan registration failed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "scan internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "scan not supported";
            default:
                return "scan error " + errorCode;
        }
    }

    //**********************************************************************************************
    // Replies from the service
    //**********************************************************************************************

    /**
     * Hands a reply to the hooks. Status codes 1..1999 are the service's request errors and go
     * to the error hooks, as in BleServiceConnection.
     */
    private void dispatchMessage(Message msg) {
        Log.d(LOG_TAG, messageName(msg.what) + " received " + msg.arg1 + "," + msg.arg2);

        // Statuses 1..1999 count as request errors; 0 and codes of 2000 and above, such as 100001,
        // go on to the branches for each message.
        boolean requestError = (msg.arg1 > 0 && msg.arg1 < 2000);
        // getData returns an empty bundle when none was set, so a missing key reads as null.
        Bundle data = msg.getData();

        switch (msg.what) {
            case 1:
                // 0 means ready. 1004 and 1005 clear the status and open the system enable prompt.
                // Any other status, 1..1999 included, goes to the error hooks with the popup flag
                // set.
                if (msg.arg1 == 0) {
                    onInitialized();
                }
                else if (msg.arg1 == 1004 || msg.arg1 == 1005) {
                    setStatusText("");
                    requestBluetoothEnable();
                }
                else {
                    reportError(msg.what, msg.arg1, true);
                }
                break;

            case 10:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    // Only status 0 moves to 11; other statuses of 2000 and above change nothing.
                    scanState = 11;
                    setStatusText("Scanning...");
                    onScanStarted();
                    onScanStart();
                }
                break;

            case 11:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else {
                    // Any non-error status, including those of 2000 and above, returns scanState
                    // to 10.
                    scanState = 10;
                    setStatusText("Scan stopped");
                    onScanStopped();
                    onScanStop();
                }
                break;

            // Scan events differ by arg1. 100001 sets state 12 and passes arg2 as flags. 100002
            // only calls the timeout hook and leaves scanState as it is. 100003 returns to 10 and
            // reports an error.
            case 12:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 100001) {
                    // A device was added to the scan results.
                    scanState = 12;
                    setStatusText("Scan complete");
                    onScanComplete(msg.arg2);
                    onScanDeviceStart();
                    onScanDeviceStop(getScanResults().getCount());
                }
                else if (msg.arg1 == 100002) {
                    onScanTimeout();
                }
                else if (msg.arg1 == 100003) {
                    scanState = 10;
                    setStatusText("Scan failed");
                    reportError(msg.what, msg.arg1, true);
                    onScanFailed();
                }
                break;

            // Status 0 means the connect was accepted: the state moves to 21 and the reply's
            // address is shown. A status of 2000 or more calls the failed and start hooks and
            // leaves connectState unchanged.
            case 20:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    setConnectState(21);
                    setStatusText("Connecting to..." + data.getString("BLE_KEY_CONNECT_ADDRESS"));
                    onConnecting();
                }
                else {
                    onConnectFailed();
                    onConnectStart();
                }
                break;

            case 21:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    // The connect result: 0 sets 22 without changing the status text, and any
                    // other non-error status sets 24.
                    setConnectState(22);
                    onConnected();
                }
                else {
                    setConnectState(24);
                    setStatusText("Connect error");
                    onConnectError();
                }
                break;

            case 30:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    // An accepted disconnect sets 23 and calls three hooks; other non-error
                    // statuses change nothing.
                    setConnectState(23);
                    setStatusText("Disconnecting...");
                    onDisconnecting();
                    onDisconnectStart();
                    onConnectedDisconnectStart();
                }
                break;

            case 31:
                // Every disconnect reaches the screens, whatever its status.
                if (msg.arg1 == 0) {
                    setConnectState(20);
                    setStatusText("Disconnected");
                    onDisconnected();
                }
                else {
                    // This reply has no request-error check, so statuses 1..1999 also end in state
                    // 24.
                    setConnectState(24);
                    setStatusText("Disconnect error");
                    onDisconnectError();
                }
                break;

            case 40:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    // discoverState changes only here, on a 41 reply or in unbindService.
                    discoverState = 31;
                    setStatusText("Discovering...");
                    onDiscovering();
                    onDiscoverStart();
                }
                break;

            case 41:
                if (requestError) {
                    // The popup flag is true only while connectState is 22, so errors after a
                    // disconnect reach the hooks without a popup; replies 51 and 71 do the same.
                    reportError(msg.what, msg.arg1, connectState == 22);
                }
                else if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                    // Success here is judged by GATT_SUCCESS, not by the service's own status
                    // codes.
                    discoverState = 32;
                    onDiscoveryComplete();
                    onDiscovered();
                }
                else {
                    discoverState = 33;
                    setStatusText("Discover error");
                    onDiscoverError();
                }
                break;

            case 50:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    readState = 41;
                    setStatusText("Reading device...");
                    onReading();
                    onReadStart();
                }
                break;

            case 51:
                if (requestError) {
                    reportError(msg.what, msg.arg1, connectState == 22);
                }
                else if (msg.arg1 == BluetoothGatt.GATT_SUCCESS && data.getString("BLE_KEY_CHARACTERISTIC_DATA") != null) {
                    // A read counts only with GATT_SUCCESS and a data string. readState becomes
                    // whatever onRead returns, and only 42 shows complete; the default 43 shows
                    // "Read device error".
                    readState = onRead(data.getString("BLE_KEY_CHARACTERISTIC_DATA"));
                    setStatusText("Read device " + ((readState == 42) ? "complete" : "error"));
                }
                else {
                    // A failed GATT status or missing data sets 43, calls onReadError and shows
                    // the same text as status.
                    readState = 43;
                    onReadError("Read device error");
                    setStatusText("Read device error");
                }
                break;

            case 70:
                if (requestError) {
                    reportError(msg.what, msg.arg1, true);
                }
                else if (msg.arg1 == 0) {
                    writeState = 61;
                    setStatusText("Writing device...");
                    onWriting();
                    onWriteStart();
                }
                break;

            case 71:
                if (requestError) {
                    reportError(msg.what, msg.arg1, connectState == 22);
                }
                else if (msg.arg1 == BluetoothGatt.GATT_SUCCESS && data.getString("BLE_KEY_CHARACTERISTIC_DATA") != null) {
                    // Same as the read path: onWrite's return becomes writeState, and only 62
                    // shows complete.
                    writeState = onWrite(data.getString("BLE_KEY_CHARACTERISTIC_DATA"));
                    setStatusText("Write device " + ((writeState == 62) ? "complete" : "error"));
                }
                else {
                    writeState = 63;
                    onWriteError("Write device error");
                    setStatusText("Write device error");
                }
                break;

            default:
                // Unknown codes are logged as warnings and change no state.
                Log.w(LOG_TAG, "UNKNOWN MESSAGE received: " + msg.what);
                break;
        }
    }

    /**
     * Apart from unbindService, the only writer of both connect fields, which keeps connectState
     * and connectionState equal.
     */
    private void setConnectState(int state) {
        connectState = state;
        connectionState = state;
    }

    /**
     * Every status text goes to both hook names, setStatus first, then onRunStatus.
     */
    private void setStatusText(String text) {
        setStatus(text);
        onRunStatus(text);
    }

    /**
     * Sends one error to both screens' hook names with the same arguments; report becomes the
     * showPopup flag.
     */
    private void reportError(int request, int status, boolean report) {
        onError(request, status, report);
        onBluetoothError(request, status, report);
    }

    /**
     * Forwards the service's messages without keeping this object alive.
     */
    private static class ServiceMessageHandler extends Handler {
        private final WeakReference<BleServiceCallback> connection;

        /**
         * The no-argument Handler constructor ties it to the looper of the thread running
         * onServiceConnected, which Android calls on the main thread.
         */
        ServiceMessageHandler(BleServiceCallback instance) {
            connection = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            BleServiceCallback callback = connection.get();
            // Once this object has been collected, replies are dropped here without reaching any
            // hook.
            if (callback != null) {
                callback.dispatchMessage(msg);
            }
        }
    }

    //**********************************************************************************************
    // Hooks (the settings screen's names, then the control screen's)
    //**********************************************************************************************

    protected void onServiceConnected() {
    }

    /**
     * Runs right after onServiceConnected with the request channel set, so requests sent from here
     * go out.
     */
    protected void onBleServiceConnected() {
    }

    /**
     * Android calls this when the service connection is lost unexpectedly; every field keeps its
     * value.
     */
    protected void onBleServiceDisconnected() {
    }

    /**
     * Called only for an init reply with status 0.
     */
    protected void onInitialized() {
    }

    protected void onScanStarted() {
    }

    protected void onScanStart() {
    }

    protected void onScanStopped() {
    }

    protected void onScanStop() {
    }

    /**
     * flags is arg2 of the 100001 scan event, passed on unchanged.
     */
    protected void onScanComplete(int flags) {
    }

    protected void onScanDeviceStart() {
    }

    /**
     * @param deviceCount - the number of devices in the scan results
     */
    protected void onScanDeviceStop(int deviceCount) {
    }

    /**
     * Called for scan event 100002; scanState keeps its current value.
     */
    protected void onScanTimeout() {
    }

    protected void onScanFailed() {
    }

    protected void onConnecting() {
    }

    /**
     * Paired with onConnectStart for a connect reply of 2000 or more; connectState keeps its
     * value.
     */
    protected void onConnectFailed() {
    }

    protected void onConnectStart() {
    }

    protected void onConnected() {
    }

    protected void onConnectError() {
    }

    protected void onDisconnecting() {
    }

    protected void onDisconnectStart() {
    }

    protected void onConnectedDisconnectStart() {
    }

    protected void onDisconnected() {
    }

    protected void onDisconnectError() {
    }

    protected void onDiscovering() {
    }

    protected void onDiscoverStart() {
    }

    protected void onDiscoveryComplete() {
    }

    protected void onDiscovered() {
    }

    protected void onDiscoverError() {
    }

    protected void onReading() {
    }

    protected void onReadStart() {
    }

    /**
     * @return 42 if the read was handled, else 43; by default the serial number hook decides
     */
    protected int onRead(String responseStr) {
        return onSerialNumberRead(responseStr);
    }

    /**
     * The default 43 makes readState 43 after every successful GATT read unless a screen overrides
     * this or onRead.
     */
    protected int onSerialNumberRead(String serialNumber) {
        return 43;
    }

    protected void onReadError(String text) {
    }

    protected void onWriting() {
    }

    protected void onWriteStart() {
    }

    /**
     * @return 62 if the write was handled, else 63; by default the serial number hook decides
     */
    protected int onWrite(String responseStr) {
        return onSerialNumberWritten(responseStr);
    }

    /**
     * The default 63 leaves writeState at 63 after every write unless a screen overrides this or
     * onWrite.
     */
    protected int onSerialNumberWritten(String serialNumber) {
        return 63;
    }

    protected void onWriteError(String text) {
    }

    protected void onSetDateStart() {
    }

    protected void onGetDateStart() {
    }

    protected void onDateWritten(String deviceAddress) {
    }

    protected void onDateWriteError(String responseStr) {
    }

    /**
     * Receives every text from setStatusText, including the empty text set before the Bluetooth
     * enable prompt.
     */
    protected void setStatus(String status) {
    }

    protected void onRunStatus(String status) {
    }

    /**
     * Called for a request the service reports as failed (status 1..1999, or a failed scan).
     */
    protected void onError(int phase, int statusCode, boolean showPopup) {
    }

    /**
     * Called right after onError with the same three values.
     */
    protected void onBluetoothError(int requestErrorCode, int errorStateCode, boolean showPopup) {
    }
}
