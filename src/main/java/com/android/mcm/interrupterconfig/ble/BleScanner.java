package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Base class that provides the common behaviors and interface for all BLE scanners.
 *
 * The purpose of this base class is to abstract the special API requirements for implementing
 * a Bluetooth LE device scan.  Different versions are required by different Android versions.
 */
public abstract class BleScanner {
    public static final ScannerFactory FACTORY = new ScannerFactory();
    /**
     * Tracks whether a scan is running. Subclasses use it to ignore repeated start or stop calls.
     */
    private boolean scanning;

    protected final void reportAdapterMissing() {
        Log.e("BleScanner", "Bluetooth Adapter is null");
        // Clears the flag so a later startScan is not refused as already running.
        this.scanning = false;
    }

    public static final class ScannerFactory {

        /**
         * Creates a BLE device scanner of the proper type for this Android runtime.
         *
         * @param context The Android runtime context we are running in.
         * @param scanEvent the listener that is notified of scan events.
         *
         * @return A concrete instance of a Bluetooth device scanner.
         */
        public BleScanner create(Context context, BleScanner.ScanEventListener scanEvent) {

            // Mask 14 sets bits 2, 4 and 8, so LeScanner replaces the three null arguments with
            // default settings, empty filters and a new LeScanCallbackAdapter.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                new LeScanner(scanEvent, null, null, null, 14, null) :
                new LegacyLeScanner(context, scanEvent, null, 4, null);
        }

        private ScannerFactory() {
        }

    }

    /**
     *  Interface that Scan provider must implement.
     */
    public interface ScanEventListener {
        void onDeviceFound(BluetoothDevice device);

        void onScanFailed();

        void onScanResult(ScanResult result);
    }

    protected final boolean isScanning() {
        return this.scanning;
    }

    public abstract void startScan();

    public abstract void stopScan();

    protected final void setScanning(boolean value) {
        this.scanning = value;
    }
}
