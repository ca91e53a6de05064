package com.android.mcm.interrupterconfig.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Manages the discovery of Bluetooth LE devices using the ScanFilter API.
 *
 */
@TargetApi(21)
final class LeScanner extends BleScanner {

    private final BluetoothAdapter adapter;

    private final List<ScanFilter> filters;
    private final ScanSettings settings;
    private final ScanCallback callback;

    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Constructor that substitutes the default for each argument whose bit is set in the mask
     * (2: settings, 4: filters, 8: callback).
     */
    public LeScanner(BleScanner.ScanEventListener scanEvent, ScanSettings scanSettings,
                     List<ScanFilter> scanFilters, ScanCallback leCallback, int defaults,
                     DefaultConstructorMarker marker) {
        // With 14 all three defaults apply. A bit left clear keeps the argument as given,
        // including null.
        this(scanEvent, (defaults & 2) != 0 ? DEFAULT_SETTINGS : scanSettings,
            (defaults & 4) != 0 ? DEFAULT_FILTERS : scanFilters,
            (defaults & 8) != 0 ? new LeScanCallbackAdapter(scanEvent) : leCallback);
    }

    /**
     * Constructor.
     *
     * @param scanEvent the listener that is notified of scan events.
     * @param scanSettings the settings of the scan.
     * @param scanFilters the scan filters
     * @param leCallback the specific scan callback needed to manage the scan.
     */
    public LeScanner(BleScanner.ScanEventListener scanEvent, ScanSettings scanSettings,
                     List<ScanFilter> scanFilters, ScanCallback leCallback) {

        this.settings = scanSettings;
        this.filters = scanFilters;
        this.callback = leCallback;
        // Fetched once. It is null on hardware without Bluetooth, and then start and stop only
        // flip the flag.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Starts a Bluetooth LE scan unless one is already in progress.  Discovered devices are
     * reported through the scan callback that we registered.
     */
    @Override
    public void startScan() {

        Log.i("BleScanner", "startScan");

        if (!isScanning()) {
            // The flag is set even when no scan is started because the adapter or LE scanner is
            // null; stopScan clears it.
            setScanning(true);
            BluetoothAdapter adapter = this.getAdapter();

            if (adapter != null) {
                // getBluetoothLeScanner returns null while Bluetooth is off.
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

                if (scanner != null) {
                    scanner.startScan(this.filters,this.settings, callback);
                }
            }
        } else {
            Log.d("BleScanner", "Scan already in progress");
        }
    }

    /**
     * Stops the Bluetooth LE device scan that we started.
     */
    @Override
    public void stopScan() {

        Log.i("BleScanner", "stopScan");

        if (this.isScanning()) {
            this.setScanning(false);
            BluetoothAdapter adapter = this.getAdapter();

            if (adapter != null) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

                if (scanner != null) {
                    // Must be the same callback instance that was passed to startScan, which is
                    // why it is held in a final field.
                    scanner.stopScan(this.callback);
                }
            }
        } else {
            Log.e("BleScanner", "No scan currently in progress");
        }
    }

    public static final class LeScannerCompanion {
        private LeScannerCompanion() {}
    }

    public static final LeScannerCompanion COMPANION = new LeScannerCompanion();

    static {
        DEFAULT_SETTINGS = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // An empty filter list reports every advertising device.
        DEFAULT_FILTERS = Collections.emptyList();
    }

    private static final ScanSettings DEFAULT_SETTINGS;
    private static final List<ScanFilter> DEFAULT_FILTERS;
}
