/*
 * Implements BleScanner's start and stop with the adapter's LE scan calls, guarding each with the
 * inherited scanning flag so that repeated starts or stops only log. The same callback object goes
 * to both startLeScan and stopLeScan, and that callback is how the adapter identifies the scan to
 * stop. A missing default adapter is reported through reportAdapterMissing instead of scanning.
 */
package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Manages the discovery of Bluetooth LE devices before API 21, through
 * BluetoothAdapter.startLeScan and stopLeScan.
 */
@SuppressWarnings("deprecation")
final class LegacyLeScanner extends BleScanner {

    private final BluetoothAdapter adapter;

    private final BluetoothAdapter.LeScanCallback callback;

    /**
     * Constructor that substitutes the default callback when bit 4 is set in the mask.
     */
    public LegacyLeScanner(Context context, final BleScanner.ScanEventListener scanEvent,
                           BluetoothAdapter.LeScanCallback leCallback, int defaults,
                           DefaultConstructorMarker marker) {
        // Bit 4 of defaults picks the built-in callback, which forwards each device to scanEvent
        // and drops rssi and scanRecord; for example, defaults 4 ignores leCallback and defaults 0
        // uses it.
        this(context, (defaults & 4) != 0 ? new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                scanEvent.onDeviceFound(device);
            }
        } : leCallback);
    }

    /**
     * Constructor.
     *
     * @param context the Android runtime context we are running in.
     * @param leCallback the callback that receives each device found.
     */
    public LegacyLeScanner(Context context, BluetoothAdapter.LeScanCallback leCallback) {
        this.callback = leCallback;
        // Taken once at construction; it is null when the device has no Bluetooth, and both
        // startScan and stopScan check for that.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void startScan() {

        Log.i("BleScanner", "startScan");

        if (!isScanning()) {
            // The flag is set before the adapter check, so with no adapter it stays set until
            // stopScan clears it, and later starts only log.
            setScanning(true);

            if (adapter == null) {
                reportAdapterMissing();
            } else {
                adapter.startLeScan(callback);
            }
        } else {
            Log.d("BleScanner", "Scan already in progress");
        }
    }

    @Override
    public void stopScan() {

        Log.i("BleScanner", "stopScan");

        if (isScanning()) {
            setScanning(false);

            if (adapter != null) {
                adapter.stopLeScan(callback);
            }
        } else {
            Log.e("BleScanner", "No scan currently in progress");
        }
    }
}
