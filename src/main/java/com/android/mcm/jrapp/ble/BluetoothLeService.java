package com.android.mcm.jrapp.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.mcm.interrupterconfig.ble.BleDataUtils;
import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;
import com.android.mcm.interrupterconfig.ble.BleDeviceRegistry;
import com.android.mcm.interrupterconfig.ble.BluetoothController;
import com.android.mcm.interrupterconfig.ble.GattCharacteristicDef;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Encapsulates interactions with Bluetooth 4.0 (Bluetooth Low Energy) hardware for scanning, connecting,
 * and communication with devices. <br>
 * <br>
 * To use this service simply create the Intent and start the service (or bind to it). Send an INITIALIZE message
 * and wait until the status update arrives (message or broadcast depending on configuration) before attempting
 * to use Bluetooth.
 */
public class BluetoothLeService extends Service {

    protected static final String  LOG_TAG                              = BluetoothLeService.class.getSimpleName();

    /**
     * Passed inverted to each BleDeviceConfig built from scan results.
     */
    public static boolean          allowUnlistedDevices                 = true;                                                   // allows to see all devices
    /**
     * When true, a client runs service discovery after each connect and reads only after it, since
     * reads look up the characteristics that discovery finds.
     */
    public static boolean          discoverAfterConnect                 = true;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no service instance exists.
     */
    protected static BluetoothLeService sInstance                  = null;

    protected static final String SHARED_PREFERENCES_NAME           = "bleServicePrefs";
    protected static final String CONNECT_LAST_DEVICE_PREF_NAME	    = "CONNECT_LAST_DEVICE";
    protected static final String LAST_ADDRESS_PREF_NAME            = "LAST_SCAN_ADDRESS";
    protected static final String SCAN_TIMEOUT_PREF_NAME            = "SCAN_TIMEOUT";
    protected static final String SCAN_EXPECTED_DEVICES_PREF_NAME   = "SCAN_EXPECTED_DEVICES";

    protected Context                                   context                         = null;
    protected LeScanCallback                            scanCallback                    = null;
    protected BluetoothGatt                             gatt                            = null;                 // Bluetooth GATT object
    protected BluetoothLeScanner                        scanner                         = null;
    protected String                                    connectedAddress                = null;
    protected BluetoothController                       adapterHelper                   = null;
    protected BleDeviceRegistry                         deviceList                      = null;
    protected BleDataUtils                              characteristicHelper            = null;
    protected boolean                                   scanning                        = false;
    protected ArrayList<Message>                        pendingMessages                 = new ArrayList<>();
    protected final Object                              messageLock                     = new Object();
    protected boolean                                   messageBusy                     = false;
    protected int                                       executingMessage                = 0;                    // the message the loop started last
    /**
     * Created on the thread that builds the service, the main thread, so monitor runnables run
     * there and not on the message loop thread.
     */
    protected Handler                                   handler                         = new Handler();        // Handler for message timeouts
    protected Runnable                                  monitorRunnable                 = null;
    protected long                                      scanTimeoutMs                   = 10000;                // 10 second scan
    protected long                                      expectedDeviceCount             = 1;                    // Number of devices to wait for
    protected ArrayList<ComponentName>                  clientComponents                = new ArrayList<>();    // Used with broadcast mode
    protected List<Handler>                             uiHandlers                      = new CopyOnWriteArrayList<>(); // callback threads send while the main thread adds or removes
    protected boolean                                   broadcastMode                   = false;
    protected int                                       lastStatus                      = 0;
    protected TerminateThread                           terminateThread                 = null;

    public static BluetoothLeService getInstance() {
        return sInstance;
    }

    public BluetoothController getAdapterHelper() {
        return adapterHelper;
    }

    public BleDeviceRegistry getDeviceList() {
        return deviceList;
    }


    /**
     * Registers a client to receive in process Handler messages about BLE status.
     *
     * @param h  - Handler, usually an activity that handles messages
     */
    public void addUiHandler(Handler h) {
        Log.d(LOG_TAG, "addUiHandler start h=" + h);

        if (h != null) {
            // Duplicates are ignored, so each handler receives one copy of each message.
            if (!uiHandlers.contains(h)) {
                uiHandlers.add(h);
            }
        }
    }

    /**
     * Removes a client handler for BLE messages.
     *
     * @param h  - Handler, activity
     */
    public void removeUiHandler(Handler h) {
        Log.d(LOG_TAG, "removeUiHandler start h=" + h);

        if (h != null) {
            if (uiHandlers.contains(h)) {
                uiHandlers.remove(h);
            }
        }
    }

    /**
     * Sets the broadcast mode of operation.
     *
     * @param v  - true to enable broadcast messages of BLE status, false to use Handler messages
     */
    public void setBroadcastMode(boolean v) {
        broadcastMode = v;
    }

    /**
     * Use this to override the default scan timeout/expected devices so you can have time to connect after a scan.
     * @param timeout - scan timeout in milliseconds
     */
    public void setScanTimeout(int timeout) {
        // Takes milliseconds directly, unlike saveScanTimeout, which stores seconds. The value is
        // not clamped.
        scanTimeoutMs = timeout;
    }

    /**
     * Set or override the expected devices using a scan, default is 1
     * @param expected - number of devices to wait for
     */
    public void setExpectedDevices(int expected) {
        // Not clamped, unlike saveExpectedDevices. With 0 or less, an auto-stopping scan ends at
        // its first 1 second check, because any count is at least 0.
        expectedDeviceCount = expected;
    }


    /**
     * Initializes the service and adapter helper class.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");

        context = this;
        sInstance = this;
        adapterHelper = new BluetoothController();
        scanCallback = new LeScanCallback();
        characteristicHelper = new BleDataUtils();
        deviceList = new BleDeviceRegistry();
        uiHandlers.clear();
        clientComponents.clear();

        adapterHelper.release();

        // The stored timeout is in seconds while scanTimeoutMs is in milliseconds; for example, a
        // stored 15 gives 15000 ms.
        scanTimeoutMs = 1000 * BluetoothLeService.getScanTimeout(context);
        expectedDeviceCount = BluetoothLeService.getExpectedDevices(context);

        // Closes any GATT object and clears connection state before the message loop starts taking
        // work.
        cleanupGatt(true);
        startMessageLoop();
    }

    /**
     * Keeps the service running after it is started.
     *
     * @param intent - communication Intent
     * @param flags - flags for how to start service
     * @param startId - unique ID for this start
     *
     * @return status of START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onCreate again.
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");

        context = null;
        sInstance = null;
        uiHandlers.clear();
        clientComponents.clear();

        // Setting pendingMessages to null under the lock is what ends the message loop thread.
        synchronized(messageLock) {
            pendingMessages.clear();
            pendingMessages = null;
        }

        // The scan is stopped while scanning is still true, since stopScan does nothing once that
        // flag is cleared.
        stopScan(false);
        disconnectGatt();
        adapterHelper.setBluetoothEnabled(false);

        // The rest of teardown runs on another thread: it waits 2 seconds, closes the GATT object,
        // resets the adapter and then kills the process.
        terminateThread = new TerminateThread();
        terminateThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients send through this Messenger. Replies go to uiHandlers or clientComponents,
        // not to msg.replyTo.
        return messenger.getBinder();
    }

    /**
     * Runs one queued message on the message loop thread while messageBusy is set. The reply
     * usually reuses the request's what code, with the status in arg1. Messages without an
     * immediate resetMessageMonitor keep the queue held until a GATT or scan callback, or the
     * monitor delay, releases it.
     */
    protected void executeMessage(Message message) {
        int status = 0;
        String info = null;

        switch(message.what) {

            case 1:
                Log.d(LOG_TAG, "MESSAGE_INITIALIZE execute");

                status = initializeBluetooth();
                // Status 1004 means Bluetooth is being switched on. The reply to message 1 is sent
                // later by stateReceiver when STATE_ON arrives, so nothing is reported here in
                // that case.
                if (status != 1004) {
                    lastStatus = status;
                    notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 1, lastStatus, 0, null);
                }

                // The queue is released at once for initialize, even while Bluetooth is still
                // turning on.
                resetMessageMonitor();
                break;

            case 2:
                Log.d(LOG_TAG, "MESSAGE_CLOSE execute");
                closeGatt();

                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 2, 0, 0, null);
                resetMessageMonitor();
                break;

            case 10:
                Log.d(LOG_TAG, "MESSAGE_SCAN_START execute");

                Bundle bSS = message.getData();
                info = (bSS != null) ? bSS.getString("BLE_KEY_SCAN_ADDRESS") : null;

                // A scan that starts holds the queue until a scan result, a scan failure, the end of
                // the scan timeout thread, or the monitor delay of scanTimeoutMs; one that cannot
                // start releases it at once.
                status = scanForBleDevices(true, info);
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", "BLE_KEY_SCAN_ADDRESS", 10, status, 0, info);
                if (status != 0) resetMessageMonitor();
                break;

            case 11:
                Log.d(LOG_TAG, "MESSAGE_SCAN_STOP execute");

                status = scanForBleDevices(false, null);

                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 11, status, 0, null);
                resetMessageMonitor();
                break;

            case 20:
                Log.d(LOG_TAG, "MESSAGE_CONNECT_START execute");

                // getData() creates an empty Bundle when none was set. In that case info is null
                // and connectToAddress returns 1006.
                Bundle bCS = message.getData();
                if (bCS != null) {
                    info = bCS.getString("BLE_KEY_CONNECT_ADDRESS");
                    status = connectToAddress(info);
                    lastStatus = status;
                }
                else {
                    status = 1008;
                    lastStatus = status;
                }

                // The code treats reuse of an existing GATT object as complete: it sends 21 here
                // and releases the queue without waiting for a callback.
                if (status == 200000) {
                    // Already connected, report the connection as complete
                    notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 21, 0, 0, null);
                    resetMessageMonitor();
                }
                else {
                    // Update status for the connect message, info is the address
                    notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", "BLE_KEY_CONNECT_ADDRESS", 20, lastStatus, 0, info);
                }
                break;

            case 40:
                Log.d(LOG_TAG, "MESSAGE_DISCOVER_START execute");

                // Status 0 only means discovery was started. The result arrives in
                // onServicesDiscovered as message 41.
                status = discoverGattServices();
                lastStatus = status;
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 40, status, 0, null);
                break;

            case 30:
                Log.d(LOG_TAG, "MESSAGE_DISCONNECT_START execute");

                // Completion arrives as message 31 from onConnectionStateChange, which also closes
                // the GATT object.
                status = disconnectGatt();
                lastStatus = status;
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 30, status, 0, null);
                break;

            case 50:
                Log.d(LOG_TAG, "MESSAGE_CHARACTERISTIC_READ_START execute");

                Bundle bCRS = message.getData();
                if (bCRS != null) {
                    BluetoothGattCharacteristic chara = this.findCharacteristic(bCRS);
                    info = (chara == null) ? "invalid bundle uuids" : null;
                    status = (chara != null) ? readCharacteristic(chara) : 1021;
                    lastStatus = status;
                }
                else {
                    info = "invalid bundle";
                    status = 1021;
                    lastStatus = status;
                }

                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", "BLE_KEY_CHARACTERISTIC_INFO", 50, status, 0, info);
                break;

            case 60:
                Log.d(LOG_TAG, "MESSAGE_CHARACTERISTIC_SET_START execute");

                Bundle bNS = message.getData();
                if (bNS != null) {
                    boolean enable = bNS.getBoolean("BLE_KEY_CHARACTERISTIC_ENABLED", false);
                    BluetoothGattCharacteristic chara = this.findCharacteristic(bNS);
                    info = (chara == null) ? "invalid bundle uuids" : null;
                    // No GATT callback follows setCharacteristicNotification, so this message
                    // releases the queue as soon as it has run.
                    status = (chara != null) ? setCharacteristicNotification(chara, enable) : 1022;
                    lastStatus = status;
                }
                else {
                    status = 1022;
                    lastStatus = status;
                    info = "invalid bundle";
                }

                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", "BLE_KEY_CHARACTERISTIC_INFO", 60, status, 0, info);
                resetMessageMonitor();
                break;

            case 70:
                Log.d(LOG_TAG, "MESSAGE_CHARACTERISTIC_WRITE_START execute");

                Bundle bWS = message.getData();
                if (bWS != null) {
                    BluetoothGattCharacteristic chara = this.findCharacteristic(bWS);
                    boolean gotBytes = false;

                    if (chara != null) {
                        String uuid = bWS.getString("BLE_KEY_LIST_CHARACTERISTIC_UUID", null);
                        // For the rtcTimeWrite characteristic, the bundle data is ignored
                        // and the value comes from BleServiceCallback.buildValue instead.
                        String hexData = BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid().equals(uuid) ? BleServiceCallback.toDataString(BleServiceCallback.buildValue(true)) : bWS.getString("BLE_KEY_CHARACTERISTIC_DATA", null);

                        if (hexData != null) {
                            byte[] bytes = BleDataUtils.hexStringToBytes(hexData, false);
                            if (bytes != null) {
                                gotBytes = chara.setValue(bytes);
                            }
                        }
                    }

                    info = (chara == null) ? "invalid bundle uuids" : null;
                    // gotBytes is false when the characteristic is not found, no data string is
                    // given, parsing returns null or setValue refuses the bytes. All of these
                    // report 1023 without writing.
                    status = gotBytes ? writeCharacteristic(chara) : 1023;
                    lastStatus = status;
                }
                else {
                    status = 1023;
                    lastStatus = status;
                    info = "invalid bundle";
                }

                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", "BLE_KEY_CHARACTERISTIC_INFO", 70, status, 0, info);
                break;

            // These are reply codes sent from the service to clients. receiveMessage never queues
            // them, so arriving here only logs.
            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 12:
                Log.w(LOG_TAG, "MESSAGE_XXX execute should not be handled by this service:" + message.what);
                break;

            default:
                Log.w(LOG_TAG, "UNKNOWN MESSAGE execute: " + message.what);
                break;
        }
    }


    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_ON) {
                    // The receiver unregisters itself on the first STATE_ON, so it fires once per
                    // initialize that had to enable Bluetooth.
                    BluetoothLeService.this.context.unregisterReceiver(stateReceiver);

                    lastStatus = 0;

                    // This is the deferred reply to message 1 that executeMessage skips when
                    // initialize returns 1004.
                    notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 1, lastStatus, 0, null);
                    Log.d(LOG_TAG, "BER BLE now enabled");
                }
            }
        }
    };

    /* Handler that receives the messages clients send to this service. */
    private static class ServiceHandler extends Handler {
        /**
         * A weak reference keeps this static Handler from holding the service alive; messages
         * arriving after the service is collected are dropped.
         */
        private final WeakReference<BluetoothLeService> serviceRef;

        ServiceHandler(BluetoothLeService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothLeService service = serviceRef.get();

            if (service != null) {
                // Unknown codes return false and go on to the base Handler. Known codes, including
                // reply codes, are consumed.
                if (!service.receiveMessage(msg)) {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /* Messenger published to bound clients. */
    private final Messenger messenger = new Messenger(new ServiceHandler(this));

    /**
     * Handler logic, only handles a small subset of the messages and returns false for unhandled messages.
     * Typically processes incoming messages from Messenger handlers.
     *
     * @param msg  - message to process
     *
     * @return boolean - true if message was handeld, else false
     */
    protected boolean receiveMessage(Message msg) {
        boolean handeled = true;

        switch (msg.what) {
            case 1:
            case 2:
            case 10:
            case 11:
            case 20:
            case 40:
            case 30:
            case 50:
            case 60:
            case 70:
                // Service can only process these messages, application messages
                this.enqueueMessage(msg);
                break;

            case 21:
            case 31:
            case 41:
            case 51:
            case 61:
            case 71:
            case 12:
                // These messages are from the service back to the application
                Log.w(LOG_TAG, "MESSAGE_XXX received should not be handled by this service:" + msg.what);
                break;

            default:
                Log.w(LOG_TAG, "UNKNOWN MESSAGE received: " + msg.what);
                handeled = false;
                break;
        }

        return handeled;
    }

    /**
     * Adds a message to the message list in an ordered mannor.
     *
     * @param msg  - message to process
     */
    private void enqueueMessage(Message msg) {

        if (msg != null) {
            synchronized (this.messageLock) {
                // The incoming Message is copied because the Handler recycles the original once
                // handleMessage returns, so only the copy can be kept in the queue.
                final Message sendMsg = new Message();
                sendMsg.copyFrom(msg);
                this.pendingMessages.add(sendMsg);

                String text = BleServiceCallback.messageName(sendMsg.what);
                Log.d(LOG_TAG, text + " received (added)");

                try {
                    this.messageLock.notifyAll();
                }
                catch(IllegalMonitorStateException ex) {
                }
            }
        }
    }

    /**
     * Starts the thread that drains pendingMessages one at a time in arrival order. It must run
     * after onCreate has built the helpers that executeMessage uses.
     */
    protected void startMessageLoop() {
        Log.i(LOG_TAG, "aHM starting...");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The loop runs until onDestroy sets pendingMessages to null under messageLock.
                // The 1 second wait lets the thread notice that within about a second, even when
                // no message arrives.
                while(BluetoothLeService.this.pendingMessages != null) {
                    synchronized (messageLock) {
                        try {
                            messageLock.wait(1000);
                        }
                        catch (InterruptedException ex) {

                        }
                        catch(IllegalMonitorStateException ex) {
                        }

                        while(BluetoothLeService.this.pendingMessages != null && BluetoothLeService.this.pendingMessages.size() > 0) {
                            // Only one message executes at a time. messageBusy stays true until
                            // resetMessageMonitor runs from a completion callback or the monitor
                            // runnable fires after its delay, so later messages wait in the list
                            // in arrival order.
                            if(! BluetoothLeService.this.messageBusy) {
                                BluetoothLeService.this.messageBusy = true;
                                Message message = BluetoothLeService.this.pendingMessages.remove(0);
                                BluetoothLeService.this.executingMessage = message.what;

                                // A nonzero arg1 on a client message is a delay in milliseconds
                                // before it runs; for example, arg1 = 500 sleeps half a second.
                                // The sleep holds messageLock, so enqueueMessage blocks in client
                                // threads for that time.
                                if(message.arg1 != 0) {
                                    try {
                                        Log.d(LOG_TAG, "autoHandleMessages inserting delay=" + message.arg1);
                                        Thread.sleep(message.arg1);
                                    }
                                    catch(InterruptedException ex) {
                                    }
                                    catch(IllegalMonitorStateException ex) {
                                    }
                                }

                                String text = BleServiceCallback.messageName(message.what);
                                Log.d(LOG_TAG, "autoHandleMessages " + text + "...");
                                // The monitor is posted before the message executes so that a
                                // resetMessageMonitor call made during execution removes it.
                                // Posted afterwards, it would stay pending and clear messageBusy
                                // in the middle of a later message.
                                BluetoothLeService.this.startMessageMonitor(message.what);
                                BluetoothLeService.this.executeMessage(message);
                            }

                            try {
                                // The short wait releases messageLock so enqueueMessage can add
                                // messages while the current one is still busy. The inner loop
                                // rechecks every 20 ms.
                                messageLock.wait(20);
                            }
                            catch(InterruptedException ex) {
                            }
                            catch(IllegalMonitorStateException ex) {
                            }
                        }
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Posts a fallback that clears messageBusy if no callback does. Most messages get 3 seconds; a
     * scan start (10) gets scanTimeoutMs, so the queue can stay held for the length of a scan.
     */
    protected void startMessageMonitor(int msg) {
        long delay = 3000;          // used for timeout if the message can not complete

        if(msg == 10) {
            delay = this.scanTimeoutMs;
        }

        final String text = BleServiceCallback.messageName(msg);
        Log.d(LOG_TAG, "monitorMessageExec " + text + "...");

        // Each call replaces monitorRunnable, and resetMessageMonitor removes only the runnable
        // stored here.
        this.monitorRunnable = new Runnable() {
            @Override
            public void run() {
                BluetoothLeService.this.messageBusy = false;
                BluetoothLeService.this.monitorRunnable = null;
                Log.d(LOG_TAG, "monitorMessageExec " + text + " complete");
            }
        };

        this.handler.postDelayed(this.monitorRunnable, delay);
    }

    protected void resetMessageMonitor() {
        Log.d(LOG_TAG, "resetMessageExec");

        if(this.monitorRunnable != null) {
            this.handler.removeCallbacks(this.monitorRunnable);
            this.monitorRunnable = null;
        }

        this.messageBusy = false;
    }

    /**
     * Releases the queue while a scan start (10) holds it; a later message keeps its own hold.
     */
    protected void releaseScanStart() {
        synchronized (this.messageLock) {
            if (this.executingMessage == 10) {
                resetMessageMonitor();
            }
        }
    }

    /**
     * Clean up the Bluetooth reference and address cache in case of error or when switching devices.
     *
     * @param closeBluetooth - true to close the GATT object, false just to clear caches
     */
    protected void cleanupGatt(boolean closeBluetooth) {
        Log.d(LOG_TAG, "cleanupGatt start...all=" + closeBluetooth);

        if (closeBluetooth) {
            closeGatt();
        }

        connectedAddress = null;

        scanning = false;
        lastStatus = 0;
    }

    /**
     * Closes the GATT object and releases it's resources.
     *
     */
    protected void closeGatt() {
        Log.d(LOG_TAG, "close start...");

        if (gatt != null) gatt.close();
        gatt = null;
    }

    /**
     * Similar to the connectGatt() method but the old one does not support TRANSPORT_LE, this one uses reflection.
     */
    private BluetoothGatt connectGattCompat(BluetoothDevice device) {
        Log.d(LOG_TAG, "dCG connecting via reflection using TRANSPORT_LE to address:" + device.getAddress());
        BluetoothGatt gatt = null;

        try {
            // Try to use the new connectGatt method to force GATT
            Method connectGatt = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            if (connectGatt != null) {
                // autoConnect is false, so a direct connection attempt is made, and TRANSPORT_LE
                // selects the LE transport. Any failure, including a missing method, returns null.
                gatt = (BluetoothGatt) connectGatt.invoke(device, this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "EXCEPTION dCG", ex);
        }

        return gatt;
    }


    /**
     * Initializes Bluetooth adapter and it's resources, requesting Bluetooth to be enabled if it is not.
     *
     * @return int - status of message
     */
    protected int initializeBluetooth() {
        // Clears the address, scanning flag and lastStatus but keeps any GATT object open.
        cleanupGatt(false);

        int status = adapterHelper.initialize(context);

        if (status == 1004) {
            Log.d(LOG_TAG, "MESSAGE_INITIALIZE BLE not enabled...enabling");

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered before the enable request, so a STATE_ON broadcast sent
            // right after setEnabled is not missed.
            context.registerReceiver(stateReceiver, filter);

            if (adapterHelper.setBluetoothEnabled(true)) {
                lastStatus = status;
            }
            else {
                // If the enable request is refused, the receiver is removed again and 1005 is
                // returned, so executeMessage reports it at once.
                context.unregisterReceiver(stateReceiver);
                status = 1005;
                lastStatus = status;
            }

        }
        else if (status != 0) {
            // Something failed
            adapterHelper.release();
        }

        return status;
    }

    /**
     * Scans for Bluetooth 4.0 devices.
     *
     * @param enable  - whether or not to enable the scan
     * @param address - address to scan for, null for any device
     *
     * @return int - status of message
     */
    protected int scanForBleDevices(boolean enable, String address) {
        int status = 0;
        Log.d(LOG_TAG, "scanForBleDevices...start...ena=" + enable + " addr=" + address + " timeout=" + scanTimeoutMs + " devices=" + expectedDeviceCount);

        if (adapterHelper.getAdapter() != null) {
            // A second start while a scan is running falls to the next branch, changes nothing and
            // returns 0.
            if (enable && !scanning) {
                // We are not currently scanning and scanning is wanted
                scanning = true;

                if (this.adapterHelper.isAdapterEnabled()) {
                    if (scanner == null) {
                        // Bluetooth LE scanner is created once and reused
                        scanner = adapterHelper.getAdapter().getBluetoothLeScanner();
                    }

                    try {
                        // Each new scan starts from an empty device list, so expectedDeviceCount
                        // counts only devices found in this scan.
                        this.deviceList.clear();

                        if(address != null) {
                            List<ScanFilter> filterList = new ArrayList<>();
                            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(address).build();
                            filterList.add(filter);
                            this.startScan(filterList, true);
                        }
                        else {
                            // A null filter list scans for any device.
                            this.startScan(null, true);
                        }

                        // The timeout thread ends the scan on timeout, or earlier when enough
                        // devices are found.
                        this.startScanTimeout();
                    }
                    catch(IllegalArgumentException | ClassCastException | UnsupportedOperationException | NullPointerException ex) {
                        status = 1011;
                        lastStatus = status;
                        scanning = false;

                        Log.e(LOG_TAG, "EXCEPTION: sFBD...scanner=" + scanner);
                        Log.e(LOG_TAG, "EXCEPTION: sFBD...scanning", ex);
                    }
                }
                else {
                    status = 1004;              // Bluetooth not enabled
                    scanning = false;
                    Log.e(LOG_TAG, "ERROR: sFBD start...Bluetooth not enabled");
                }
            }
            else if (this.adapterHelper.isAdapterEnabled()) {
                if(! enable) {
                    if(scanner != null) {
                        this.stopScan(true);
                    }

                    scanning = false;
                    // 100000 is the result of a stop request. It is returned even when no scanner
                    // exists yet.
                    status = 100000;
                }
            }
            else {
                Log.w(LOG_TAG, "WARNING: sFBD stop...Bluetooth not enabled");
                scanning = false;
            }
        }
        else {
            // Bluetooth adapter is not available
            status = 1003;
            lastStatus = status;
            scanning = false;
            Log.e(LOG_TAG, "ERROR: sFBD...Bluetooth adapter is null");
        }

        return status;
    }

    /**
     * Runs the scan wait on its own thread. The thread ends the scan, reports message 12 if it was
     * still running, and always releases the queue.
     */
    protected void startScanTimeout() {
        final Runnable runnable = new Runnable() {
            public void run() {
                // autoStop is false only when the last device flag is stored and set to 0. With no
                // stored flag, or a stored 1, the scan may end early on the device count.
                boolean autoStop = BluetoothLeService.hasLastDeviceFlag(context) && !isLastDeviceFlagSet(context) ? false : true;
                Log.d(LOG_TAG, "scanTimeout...starting scan wait...auto=" + autoStop);

                long startms = SystemClock.elapsedRealtime();
                boolean complete = false;
                long elapsedms = 0;

                while (true) {
                    try {
                        // The device count and elapsed time are checked once per second, so a scan
                        // ends at the first whole second past the limit; for example,
                        // scanTimeoutMs = 10500 stops after about 11 s.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                    }

                    elapsedms = SystemClock.elapsedRealtime() - startms;

                    if (autoStop) {
                        if (BluetoothLeService.this.getDeviceList().getCount() >= BluetoothLeService.this.expectedDeviceCount) {
                            Log.i(LOG_TAG, "sST...reached the expected device count = " + BluetoothLeService.this.expectedDeviceCount);
                            complete = true;
                            break;
                        }
                    }

                    // The wait also ends when scanning was cleared elsewhere, for example by a
                    // stop message or onScanFailed.
                    if (elapsedms >= BluetoothLeService.this.scanTimeoutMs || !BluetoothLeService.this.scanning) break;
                }

                Log.d(LOG_TAG, "scanTimeout...stopping scan at " + elapsedms + " milliseconds still scanning=" + BluetoothLeService.this.scanning);
                // The end of scan message 12 with 100002 goes out only if the scan was still
                // running. arg2 is 1 when the expected count was reached and 0 on timeout.
                if (BluetoothLeService.this.scanning) {
                    BluetoothLeService.this.stopScan(false);
                    BluetoothLeService.this.notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 12, 100002, complete ? 1 : 0, null);
                }

                // Releases a scan start still holding the queue and clears scanning, whichever way
                // the wait ended.
                BluetoothLeService.this.releaseScanStart();
                BluetoothLeService.this.scanning = false;
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * A method used by scanForBleDevices().
     */
    protected void startScan(List<ScanFilter> filters, boolean ownThread) {
        Log.d(LOG_TAG, "startScan...start filters=" + filters + " ot=" + ownThread);

        if (this.scanner != null) {
            // When ownThread is true, the start call runs on a new thread and this method returns
            // before the scan has started. Errors there are only logged.
            if(ownThread) {
                final List<ScanFilter> f = filters;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.this.startScanNow(f);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
            else {
                this.startScanNow(filters);
            }
        }
        else {
            Log.e(LOG_TAG, "ERROR: stS...Bluetooth LE scanner is null");
        }
    }

    /**
     * A method used by scanForBleDevices().
     */
    protected void startScanNow(List<ScanFilter> filters) {
        Log.d(LOG_TAG, "bleStartScan...start filters=" + filters);

        try {
            if(filters != null) {
                // Filtered scans use default ScanSettings.
                ScanSettings settings = new ScanSettings.Builder().build();
                scanner.startScan(filters, settings, scanCallback);
            }
            else {
                scanner.startScan(scanCallback);
            }
        }
        catch(NullPointerException | IllegalArgumentException ex) {
            Log.e(LOG_TAG, "ERROR: bStS", ex);
        }
    }

    /**
     * A method used by scanForBleDevices().
     */
    protected void stopScan(boolean ownThread) {
        Log.d(LOG_TAG, "stopScan...start ot=" + ownThread);

        // Nothing is stopped once scanning is false, so callers must stop the scan before clearing
        // that flag.
        if (this.scanner != null && this.scanning) {
            if(ownThread) {
                Runnable stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        BluetoothLeService.this.stopScanNow();
                    }
                };
                Thread thread = new Thread(stopRunnable);
                thread.start();
            }
            else {
                this.stopScanNow();
            }
        }
        else {
            Log.w(LOG_TAG, "WARNING: bSpS...Bluetooth LE scanner is null (" + scanner + ") or not scanning (" + scanning + ")");
        }
    }

    /**
     * A method used by scanForBleDevices().
     */
    protected void stopScanNow() {
        Log.d(LOG_TAG, "bleStopScan...start");

        try {
            scanner.stopScan(scanCallback);
        }
        catch(NullPointerException | IllegalArgumentException ex) {
            Log.e(LOG_TAG, "ERROR: bSpS", ex);
        }
    }

    /**
     * Connects to a Bluetooth 4.0 device.
     *
     * @param address - the Android Bluetooth device to connect to
     *
     * @return int - status of message
     */
    protected int connectToAddress(String address) {
        int status = 1009;
        Log.d(LOG_TAG, "bleConnect start...");

        String s = " address:" + address;

        if (this.adapterHelper.getAdapter() != null) {
            if (address == null) {
                status = 1006;
                Log.e(LOG_TAG, "ERROR: bC...unspecified address");
            }
            else if (gatt != null && connectedAddress != null && connectedAddress.equals(address)) {
                // We already have a BluetoothGatt instance
                try {
                    if (gatt.connect()) {
                        Log.i(LOG_TAG, "bC...using existing connection to" + s);
                        status = 200000;
                    }
                    else {
                        status = 1009;
                        Log.e(LOG_TAG, "ERROR: bC1...attempting to reconnect to" + s);
                    }
                }
                catch (Exception ex) {
                    status = 1009;
                    Log.e(LOG_TAG, "ERROR: bC2...attempting to reconnect to" + s, ex);
                }
            }
            else {
                try {
                    if (this.adapterHelper.isAdapterEnabled()) {

                        BluetoothDevice device = adapterHelper.getAdapter().getRemoteDevice(address);

                        if (device != null) {
                            // A gatt left from another address is closed first, freeing its link.
                            closeGatt();
                            gatt = connectGattCompat(device);

                            // isGattConnected only checks that gatt is non-null, so 0 means the
                            // connection request was issued. The link itself is reported later by
                            // onConnectionStateChange.
                            if (isGattConnected()) {
                                Log.i(LOG_TAG, "bC...new connection to device at" + s + " type=" + BleDeviceRegistry.describeDeviceType(device));
                                connectedAddress = address;
                                status = 0;
                            }
                            else {
                                status = 1008;
                                Log.e(LOG_TAG, "ERROR: bC...connecting to device at" + s + " type=" + BleDeviceRegistry.describeDeviceType(device));
                            }
                        }
                        else {
                            status = 1007;
                            Log.e(LOG_TAG, "ERROR: bC...device not found at" + s);
                        }
                    }
                    else {
                        status = 1004;
                        Log.e(LOG_TAG, "ERROR: bC...Bluetooth not enabled");
                    }
                }
                catch (IllegalArgumentException ex) {
                    status = 1008;
                    Log.e(LOG_TAG, "EXCEPTION: bC...connecting to device at" + s, ex);
                }
            }
        }
        else {
            // Bluetooth adapter is not available
            status = 1003;
            Log.e(LOG_TAG, "ERROR: bC...Bluetooth adapter is null");
        }

        return status;
    }

    /**
     * Disconnects from the Bluetooth 4.0 device.
     *
     * @return int - status of message
     */
    protected int disconnectGatt() {
        Log.d(LOG_TAG, "bleDisconnect start...");
        int status = 0;

        if (isGattConnected()) {
            // Returns 0 once the request is made. The GATT object is closed when the disconnected
            // state arrives.
            gatt.disconnect();
        }
        else {
            status = 1010;
            Log.w(LOG_TAG, "WARNING: bD...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Starts discovering the Bluetooth 4.0 device Services. This method should only be
     * called after the connectToAddress() method. The result is reported from gattCallback.
     *
     * @return int - status of message
     */
    protected int discoverGattServices() {
        int status = 0;

        if (isGattConnected()) {
            // The result arrives in onServicesDiscovered, which fills the device's services and
            // commands.
            boolean started = gatt.discoverServices();

            if (!started) {
                status = 1012;
            }

            Log.i(LOG_TAG, "bSSD...starting service discovery=" + started);
        }
        else {
            status = 1010;
            Log.e(LOG_TAG, "ERROR: bSSD...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Parses the Bluetooth services and characteristics from the mcmDevice already saved in the list.
     *
     * @param mcmDevice - the MCM device to get services, characteristics from, already in MCM device list
     *
     * @return int - status of message
     */
    protected int parseMcmCharacteristics(BleDeviceConfig mcmDevice) {
        int status = 0;
        Log.d(LOG_TAG, "parseMcmDeviceCharacteristicsFromServicesList...start...");

        if (mcmDevice != null) {
            List<BluetoothGattService> svcs = mcmDevice.getServices();

            if(svcs != null && svcs.size() > 0) {
                // Existing commands are cleared and rebuilt from the services list, so this must
                // run after setServices.
                mcmDevice.clearPendingCharacteristics();

                for (BluetoothGattService service : svcs) {
                    Log.d(LOG_TAG, "pMDCFSL svcUuid=" + service.getUuid().toString() + " type=" + service.getType());

                    List<BluetoothGattCharacteristic> charas = service.getCharacteristics();
                    for (BluetoothGattCharacteristic chara : charas) {
                        GattCharacteristicDef command = new GattCharacteristicDef(service.toString(), service.getUuid().toString(), chara.toString(), chara.getUuid().toString(), null, 0L, false);

                        command.setCharacteristic(chara);
                        GattCharacteristicDef defCommand = mcmDevice.lookupCharacteristic(command.getServiceUuid(), command.getCharacteristicUuid());

                        // The read-only state carries over from the device's default command with
                        // the same service and characteristic UUIDs.
                        if(defCommand != null && defCommand.isEnabled()) {
                            // The default command is read only so make the new command read only too
                            command.setEnabled(true);
                        }

                        boolean added = mcmDevice.addPendingCharacteristic(command);
                        String val = BleDataUtils.characteristicToHexString(chara);
                        Log.d(LOG_TAG, "pMDCFSL charUuid=" + chara.getUuid().toString() + " val=" + val + " ro=" + command.isEnabled() + " added=" + added);
                    }
                }
            }
            else {
                Log.e(LOG_TAG, "ERROR: pMDCFSL...BLE GATT service list is not populated svcs=" + svcs);
                // 1015 is returned both for a null device and for a device with no services.
                status = 1015;
            }
        }
        else {
            Log.e(LOG_TAG, "ERROR: pMDCFSL...MCM device is null");
            status = 1015;
        }

        return status;
    }

    /**
     * Requests a read from the Bluetooth device GATT characteristic identified
     * in the uuid. The result of the read operation is asynchronous. The callback
     * in gattCallback #onCharacteristicRead() method contains communication responses.
     *
     * @param bGC - the GATT characteristic to read, this MUST already be initialized/valid
     *
     * @return int - status of message
     */
    protected int readCharacteristic(BluetoothGattCharacteristic bGC) {
        String uuid = (bGC != null && bGC.getUuid() != null) ? bGC.getUuid().toString() : "null";
        Log.d(LOG_TAG, "bleReadCharacteristic chara=" + uuid);
        int status = 0;

        if (this.isGattConnected()) {
            if (bGC != null) {
                if (!gatt.readCharacteristic(bGC)) {
                    status = 1021;
                }
            }
            else {
                status = 1021;
                Log.e(LOG_TAG, "ERROR: bRC...characteristic is null");
            }
        }
        else {
            status = 1010;
            Log.e(LOG_TAG, "ERROR: bRC...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Enables or disables notification for a characteristic.
     *
     * @param bGC - the GATT characteristic to read, this MUST already be initialized/valid
     * @param enabled - true for enabled, false for disabled
     *
     * @return int - status of message
     */
    protected int setCharacteristicNotification(BluetoothGattCharacteristic bGC, boolean enabled) {
        String uuid = (bGC != null && bGC.getUuid() != null) ? bGC.getUuid().toString() : "null";
        Log.d(LOG_TAG, "bleSetCharacteristicNotification chara=" + uuid + " enabled=" + enabled);
        int status = 0;

        if(isGattConnected()) {
            if(bGC != null) {
                if(! gatt.setCharacteristicNotification(bGC, enabled)) {
                    status = 1022;
                }
            }
            else {
                status = 1022;
                Log.e(LOG_TAG, "ERROR: bSCN...characteristic is null");
            }
        }
        else {
            status = 1010;
            Log.e(LOG_TAG, "ERROR: bSCN...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Writing the characteristics data.
     *
     * @param bGC - the GATT characteristic to read, this MUST already be initialized/valid
     *
     * @return int - status of message
     */
    protected int writeCharacteristic(BluetoothGattCharacteristic bGC) {
        String uuid = (bGC != null && bGC.getUuid() != null) ? bGC.getUuid().toString() : "null";
        Log.d(LOG_TAG, "bleWriteCharacteristic chara=" + uuid);
        int status = 0;

        if(isGattConnected()) {
            if(bGC != null) {
                if(! gatt.writeCharacteristic(bGC)) {
                    status = 1023;
                }
            }
            else {
                status = 1023;
                Log.e(LOG_TAG, "ERROR: bWC...characteristic is null");
            }
        }
        else {
            status = 1010;
            Log.e(LOG_TAG, "ERROR: bWC...Bluetooth not connected to device");
        }

        return status;
    }

    /**
     * Looks up the characteristic named in the bundle in the service list of the BleDeviceConfig that
     * matches the connected GATT device. Returns null without a GATT object or when that device is
     * not in the list.
     */
    protected BluetoothGattCharacteristic findCharacteristic(Bundle bundle) {
        BluetoothGattCharacteristic bGC = null;

        if (this.isGattConnected()) {
            BluetoothDevice dev = gatt.getDevice();
            BleDeviceConfig mcmDevice = this.deviceList.findDevice(dev);

            if (mcmDevice != null) {
                List<BluetoothGattService> svcList = mcmDevice.getServices();
                bGC = this.characteristicHelper.findCharacteristicFromBundle(svcList, bundle);
            }
            else {
                Log.e(LOG_TAG, "ERROR: gMDCFBI...Bluetooth GATT device not found in MCM device list");
            }
        }

        return bGC;
    }

    /**
     * Stores the characteristics data.
     *
     * @param bGC - the GATT characteristic that was updated, this MUST already be initialized/valid
     */
    protected void updateMcmDeviceAttribute(BluetoothGattCharacteristic bGC) {

        if (this.isGattConnected()) {
            BluetoothDevice dev = gatt.getDevice();
            BleDeviceConfig mcmDevice = this.deviceList.findDevice(dev);

            if (mcmDevice != null && bGC != null) {
                // This is a response from the device, just update the attribute

                String serviceUuid = bGC.getService().getUuid().toString();
                String charaUuid = bGC.getUuid().toString();
                // Commands are looked up by service and characteristic UUID, the same pair
                // parseMcmCharacteristics used to add them.
                GattCharacteristicDef command = mcmDevice.findCharacteristic(serviceUuid, charaUuid);

                byte[] bytes = bGC.getValue();
                // The byte count stored with the data is the full length of the characteristic's
                // current value.
                command.setData(bytes, bytes.length, true);

                String val = BleDataUtils.characteristicToHexString(bGC);
                Log.d(LOG_TAG, "uMDAP...setting property " + bGC.getUuid().toString() + " bytes to: " + val);
            }
            else {
                Log.e(LOG_TAG, "ERROR: uMDAP...Bluetooth GATT device not found in MCM device list or characteristic is null");
            }
        }
    }

    /**
     * Implements callback methods for communicating with GATT devices.
     */
    protected final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // arg1 carries the GATT status from the callback, and the queue is released for a
                // pending connect.
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 21, status, 0, null);
                resetMessageMonitor();
                Log.i(LOG_TAG, "bGC...connected to GATT server status=" + status);
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 31, status, 0, null);
                resetMessageMonitor();

                Log.i(LOG_TAG, "bGC...disconnected from GATT server status=" + status + " " + BleServiceCallback.gattStatusName(status));
                // Every disconnect closes the GATT object and clears the address, so the next
                // connect creates a new object.
                BluetoothLeService.this.cleanupGatt(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (isGattConnected()) {
                    // Uses the service's gatt field rather than the callback parameter.
                    BluetoothDevice dev = BluetoothLeService.this.gatt.getDevice();
                    BleDeviceConfig mcmDevice = deviceList.findDevice(dev);

                    if (mcmDevice != null) {
                        mcmDevice.setServices(BluetoothLeService.this.gatt.getServices());            // Store list of services discovered
                        parseMcmCharacteristics(mcmDevice);         // Get service characteristics and store them in the device "commands" list
                    }
                    else {
                        Log.e(LOG_TAG, "ERROR: oSD...Bluetooth GATT device not found in MCM device list");
                    }
                }
            }
            else {
                Log.w(LOG_TAG, "WARNING: oSD...status=" + status + " " + BleServiceCallback.gattStatusName(status));
            }

            // Should always send this message, whether discovery succeeded or failed
            notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 41, status, 0, null);
            resetMessageMonitor();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic bGC, int status) {

            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(LOG_TAG, "WARNING: oCR...status=" + status + " " + BleServiceCallback.gattStatusName(status));
            }

            if (bGC != null && status == BluetoothGatt.GATT_SUCCESS) {
                updateMcmDeviceAttribute(bGC);
            }
            else {
                // Characteristic is invalid
                Log.e(LOG_TAG, "ERROR: oCR...Bluetooth GATT characteristic is null or GATT_FAILURE");
            }

            // All following messages have a Bundle, the same information stored in the MCM device list
            notifyCharacteristic("com.android.mcm.action.DATA_AVAILABLE", "BLE_KEY_CHARACTERISTIC_DATA", 51, status, bGC);
            resetMessageMonitor();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic bGC) {

            if (bGC != null) {
                updateMcmDeviceAttribute(bGC);
            }
            else {
                // Characteristic is invalid
                Log.e(LOG_TAG, "ERROR: oCC...Bluetooth GATT characteristic is null");
            }

            // Notifications carry no GATT status, so arg1 is 0.
            notifyCharacteristic("com.android.mcm.action.DATA_AVAILABLE", "BLE_KEY_CHARACTERISTIC_DATA", 61, 0, bGC);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic bGC, int status) {

            if(status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(LOG_TAG, "WARNING: oCW...status=" + status + " " + BleServiceCallback.gattStatusName(status));
            }

            if (bGC != null && status == BluetoothGatt.GATT_SUCCESS) {
                updateMcmDeviceAttribute(bGC);
            }
            else {
                // Characteristic is invalid
                Log.e(LOG_TAG, "ERROR: oCW...Bluetooth GATT characteristic is null or GATT_FAILURE");
            }

            // Sent on failure too. arg1 holds the GATT status, and the bytes are whatever the
            // characteristic holds.
            notifyCharacteristic("com.android.mcm.action.DATA_AVAILABLE", "BLE_KEY_CHARACTERISTIC_DATA", 71, status, bGC);
            resetMessageMonitor();
        }
    };


    /**
     * Scan callback to handled returned scan information.
     */
    private class LeScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d(LOG_TAG, "onScanResult received type=" + callbackType);

            // Each BleDeviceConfig gets the inverse of allowUnlistedDevices.
            BleDeviceConfig mcmDevice = new BleDeviceConfig(result.getDevice(), !allowUnlistedDevices);
            // Message 12 with 100001 is sent only when addDevice returns true.
            if(deviceList.addDevice(mcmDevice)) {
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 12, 100001, 0, null);
            }

            // A scan start message holds the queue only until the first result.
            BluetoothLeService.this.releaseScanStart();
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(LOG_TAG, "onBatchScanResults received");

            boolean sendMsg = false;
            for(ScanResult result : results) {
                BleDeviceConfig mcmDevice = new BleDeviceConfig(result.getDevice(), !allowUnlistedDevices);
                 // sendMsg ends true if at least one result was added, which gives one
                 // notification per batch.
                 if(! deviceList.addDevice(mcmDevice) && !sendMsg) {
                     sendMsg = false;
                }
                else {
                    sendMsg = true;
                }
            }

            if(sendMsg) {
                notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 12, 100001, 0, null);
            }

            BluetoothLeService.this.releaseScanStart();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(LOG_TAG, "onScanFailed received ec=" + errorCode + " " + BleServiceCallback.scanErrorName(errorCode));

            // stopScan must run before scanning is cleared, since it does nothing once the flag is
            // false. arg2 of the message below carries the scan error code.
            stopScan(true);
            scanning = false;

            notifyStatus("com.android.mcm.action.BLE_SERVICE_STATUS", null, 12, 100003, errorCode, null);
            BluetoothLeService.this.releaseScanStart();
        }
    }


    /**
     * Checks whether the last device flag has been stored.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return boolean - true if the flag is stored
     */
    public static boolean hasLastDeviceFlag(Context context) {
        boolean flagSet = false;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                try {
                    // The default of -1 detects absence. Stored values are 1 or 0, so any stored
                    // value counts as present.
                    int pref = prefs.getInt(CONNECT_LAST_DEVICE_PREF_NAME, -1);
                    flagSet = (pref != -1);
                }
                catch(ClassCastException ex) {
                    Log.e(LOG_TAG, "EXCEPTION: lLSF", ex);
                }
            }
        }

        return flagSet;
    }

    /**
     * Remember the last device connected from a scan option.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return boolean - true if the flag is set
     */
    public static boolean isLastDeviceFlagSet(Context context) {
        boolean flag = false;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                try {
                    // Same key with a default of 0, so an absent flag reads as false.
                    int pref = prefs.getInt(CONNECT_LAST_DEVICE_PREF_NAME, 0);
                    flag = (pref != 0);
                }
                catch(ClassCastException ex) {
                    Log.e(LOG_TAG, "EXCEPTION: lLSF", ex);
                }
            }
        }

        return flag;
    }

    /**
     * Whether the user has chosen the connect behaviour, that is whether the last device flag is
     * stored.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return boolean - true if the last device flag is stored
     */
    public static boolean isManualConnect(Context context) {
        return hasLastDeviceFlag(context);
    }

    /**
     * Whether the last device is to be connected again, that is whether the stored last device
     * flag is set.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return boolean - true if the last device flag is set
     */
    public static boolean isAutoConnectLast(Context context) {
        return isLastDeviceFlagSet(context);
    }

    /**
     * Remember the last device connected from a scan option.
     *
     * @param context  - the parent, could be the calling activity
     * @param flag     - the flag to set
     */
    public static void saveLastDeviceFlag(Context context, boolean flag) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Stored as an int, 1 or 0. Both values later count as stored for
                    // hasLastDeviceFlag.
                    editor.putInt(CONNECT_LAST_DEVICE_PREF_NAME, (flag) ? 1 : 0);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Get the last scanned address.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return String - the last scan address, or null if none is stored
     */
    public static String getLastScanAddress(Context context) {
        String address = null;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                try {
                    address = prefs.getString(LAST_ADDRESS_PREF_NAME, null);
                }
                catch(ClassCastException ex) {
                    Log.e(LOG_TAG, "EXCEPTION: lLSF", ex);
                }
            }
        }

        return address;
    }

    /**
     * Remember the last device connected from a scan option.
     *
     * @param context  - the parent, could be the calling activity
     * @param address  - the last address connected to
     */
    public static void saveLastScanAddress(Context context, String address) {

        // A null address is ignored, so this method cannot clear the stored address.
        if (context != null && address != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(LAST_ADDRESS_PREF_NAME, address);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Get the scan timeout.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return int - scan time out in seconds (default is 10)
     */
    public static int getScanTimeout(Context context) {
        int timeout = 10;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                try {
                    // Seconds, not milliseconds. A value stored under this key with another type
                    // falls back to 10.
                    timeout = prefs.getInt(SCAN_TIMEOUT_PREF_NAME, 10);
                }
                catch(ClassCastException ex) {
                    Log.e(LOG_TAG, "EXCEPTION: lST", ex);
                }
            }
        }

        return timeout;
    }

    /**
     * Get the timeout for a scan or a connection.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return int - the stored scan timeout in seconds (default is 10)
     */
    public static int getTimeoutSecs(Context context) {
        return getScanTimeout(context);
    }

    /**
     * Set the scan timeout.
     *
     * @param context  - the parent, could be the calling activity
     * @param seconds  - timeout in seconds
     */
    public static void saveScanTimeout(Context context, int seconds) {

        if (context != null) {
            // Values of 0 or less are stored as 10 seconds.
            if(seconds <= 0) seconds = 10;
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCAN_TIMEOUT_PREF_NAME, seconds);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Get the scan expected devices.
     *
     * @param context  - the parent, could be the calling activity
     *
     * @return int - expected devices, default is 1
     */
    public static int getExpectedDevices(Context context) {
        int expected = 1;

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                try {
                    expected = prefs.getInt(SCAN_EXPECTED_DEVICES_PREF_NAME, 1);
                }
                catch(ClassCastException ex) {
                    Log.e(LOG_TAG, "EXCEPTION: lSED", ex);
                }
            }
        }

        return expected;
    }

    /**
     * Set the scan expected devices.
     *
     * @param context  - the parent, could be the calling activity
     * @param expected  - expected devices, values below 1 are stored as 1
     */
    public static void saveExpectedDevices(Context context, int expected) {

        if (context != null) {
            if(expected <= 0) expected = 1;
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCAN_EXPECTED_DEVICES_PREF_NAME, expected);
                    editor.apply();
                }
            }
        }
    }



    /**
     * Builds a generic broadcast intent and does some data validation.
     *
     * @param componenetIndex - index of component, must be valid or intent will be null
     * @param action  - action of intent
     * @param what       - the message response type (may be a status code or error code)
     * @param arg1   - the message arg1 (may be a status code or error code, depending on the message)
     * @return  Intent - A working intent or null if intent could not be created.
     */
    protected Intent buildStatusIntent(int componenetIndex, String action, int what, int arg1) {
        Intent intent = null;

        // An out of range index gives null. The broadcast loops pass only indices below the list
        // size.
        if (componenetIndex >= 0 && componenetIndex < clientComponents.size()) {
            intent = new Intent(action);
            // The explicit component makes each broadcast reach only that registered component.
            intent.setComponent(clientComponents.get(componenetIndex));

            intent.putExtra("com.android.mcm.extra.BLE_UPDATE_CODE",  what);
            intent.putExtra("com.android.mcm.extra.BLE_UPDATE_IINFO",  arg1);
        }

        return intent;
    }

    /**
     * Send a message to registered UI clients using a pulished Broadcast action.
     *
     * @param action  - action of intent
     * @param what       - the message response type (may be a status code or error code)
     * @param arg1   - the message arg1 (may be a status code or error code, depending on the message)
     * @param info   - additional info to get packed into the broadcast
     */
    protected void broadcastStatus(String action, int what, int arg1, String info) {

        if (this.clientComponents.size() > 0) {
            int responseIndex;

            for (responseIndex = 0; responseIndex < this.clientComponents.size(); responseIndex++) {
                Intent intent = this.buildStatusIntent(responseIndex, action, what, arg1);

                if (info != null) {
                    intent.putExtra("com.android.mcm.extra.BLE_UPDATE_SINFO", info);
                }

                sendBroadcast(intent);
            }
        }
    }

    /**
     * Sends a copy of characteristic data in the Intent extra key com.android.mcm.extra.BLE_UPDATE_SINFO.
     *
     * @param action  - action of intent
     * @param what       - the message response type (may be a status code or error code)
     * @param arg1   - the message arg1 (may be a status code or error code, depending on the message)
     */
    protected void broadcastCharacteristic(String action, int what, int arg1, BluetoothGattCharacteristic bGC) {

        if (this.clientComponents.size() > 0) {
            // Encoded once and shared by every intent in the loop.
            String bluetoothData = BleDataUtils.buildCharacteristicDataString(bGC);
            int responseIndex;

            for (responseIndex = 0; responseIndex < this.clientComponents.size(); responseIndex++) {
                Intent intent = this.buildStatusIntent(responseIndex, action, what, arg1);

                if (bluetoothData != null) {
                    intent.putExtra("com.android.mcm.extra.BLE_UPDATE_SINFO", bluetoothData);
                }

                sendBroadcast(intent);
            }
        }
    }

    /**
     * Sends a copy of characteristic data in the message Bundle using the supplied key.
     *
     * @param what       - the message response type (may be a status code or error code)
     * @param arg1   - the message arg1 (may be a status code or error code, depending on the message)
     * @param callbackKey   - the Bundle key, no Bundle is attached if this key is null
     * @param bGC    - the characteristic data
     */
    protected void sendCharacteristicMessage(int what, int arg1, String callbackKey, BluetoothGattCharacteristic bGC) {
        Bundle bundle = null;

        // No Bundle is attached when either value is null, so clients then get what and arg1 only.
        if(callbackKey != null && bGC != null) {
            bundle = new Bundle();
            bundle.putString(callbackKey, BleDataUtils.buildCharacteristicDataString(bGC));
        }

        sendUiMessage(what, arg1, 0, bundle);
    }

    /**
     * Sends string data in the message Bundle using the supplied key.
     *
     * @param what       - the message response type (may be a status code or error code)
     * @param arg1   - the message arg1 (may be a status code or error code, depending on the message)
     * @param arg2   - the message arg2
     * @param callbackKey   - the Bundle key, "BLE_KEY_GENERIC_STRING" is used if this key is null
     * @param data   - the string data saved in the message Bundle
     */
    protected void sendStringMessage(int what, int arg1, int arg2, String callbackKey, String data) {
        Bundle bundle = null;

        if (data != null) {
            bundle = new Bundle();
            // Used only when data is non-null. Without data, no Bundle is attached at all.
            String sKey = (callbackKey != null) ? callbackKey : "BLE_KEY_GENERIC_STRING";
            bundle.putString(sKey, data);
        }

        sendUiMessage(what, arg1, arg2, bundle);
    }

    protected void sendUiMessage(int what, int arg1, int arg2, Bundle bundle) {
        if (this.uiHandlers.size() > 0) {

            try {
                // Each handler gets its own Message, since one Message cannot be sent twice; the
                // Bundle is shared between them. An exception stops delivery to handlers later in
                // the list.
                for(Handler handler : this.uiHandlers) {
                    Message message = handler.obtainMessage();

                    message.what = what;
                    message.arg1 = arg1;
                    message.arg2 = arg2;
                    if (bundle != null) message.setData(bundle);

                    handler.sendMessage(message);
                }
            }
            catch(IllegalStateException ex) {
                Log.e(LOG_TAG, "EXCEPTION: sUM", ex);
            }
            catch(NullPointerException ex) {
                Log.e(LOG_TAG, "EXCEPTION: sUM", ex);
            }
        }
    }

    /**
     * Notify status change. Sends a message or broadcast depending on the operation mode.
     *
     * @param action            - action of broadcast intent (not used in message mode), must not be null
     * @param callbackKey       - key of message callback information (not used in broadcast mode)
     * @param what       - the message response type (may be a status code or error code)
     * @param arg1              - the arg1 value of the message or broadcast
     * @param arg2              - the arg2 value of the message (not used in broadcast mode)
     * @param info              - the info (string) sent with message (Bundle) or broadcast (Extra package)
     */
    protected void notifyStatus(String action, String callbackKey, int what, int arg1, int arg2, String info) {

        // Broadcast mode drops callbackKey and arg2, and message mode drops action.
        if (this.broadcastMode) {
            if(action != null) {
                this.broadcastStatus(action, what, arg1, info);
            }
            else {
                Log.e(LOG_TAG, "ERROR: sUU...action is null");
            }
        }
        else {
            this.sendStringMessage(what, arg1, arg2, callbackKey, info);
        }
    }

    /**
     * Notify characteristic change. Sends a message or broadcast depending on the operation mode.
     *
     * @param action    - action of broadcast intent (not used in message mode), must not be null
     * @param callbackKey       - key of message callback information (not used in broadcast mode)
     * @param what           - the message response type (may be a status code or error code)
     * @param arg1       - the arg1 value of the message or broadcast
     * @param bGC        - the characteristic for broadcasting bytes or adding bytes to message Bundle
     */
    protected void notifyCharacteristic(String action, String callbackKey, int what, int arg1, BluetoothGattCharacteristic bGC) {

        if (this.broadcastMode) {
            if(action != null) {
                this.broadcastCharacteristic(action, what, arg1, bGC);
            }
            else {
                Log.e(LOG_TAG, "ERROR: sUU...action is null");
            }
        }
        else {
            this.sendCharacteristicMessage(what, arg1, callbackKey, bGC);
        }
    }

    /**
     * Validates the state of the Bluetooth GATT object, logs results.
     */
    protected boolean isGattConnected() {
        // Only tests for a non-null GATT object; it does not reflect the link state.
        boolean valid = false;

        if (gatt != null) {
            valid = true;
        }
        else {
            Log.e(LOG_TAG, "vBG ERROR invalid Bluetooth GATT object");
        }

        return valid;
    }


    /**
     * Thread object used for app termination.
     */
    private class TerminateThread extends Thread {
        public void run() {
            try {
                Log.w(LOG_TAG, "TerminateThread");

                try {
                    // The pause gives the stop and disconnect requests issued in onDestroy time to
                    // go out before the GATT object is closed.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }

                BluetoothLeService.this.cleanupGatt(true);
                BluetoothLeService.this.scanner = null;
                BluetoothLeService.this.adapterHelper.release();

                // Ends the whole process, not only this service.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            catch(Exception ex) {
                // Do nothing
            }
            finally {
                BluetoothLeService.this.terminateThread = null;
            }
        }
    }
}
