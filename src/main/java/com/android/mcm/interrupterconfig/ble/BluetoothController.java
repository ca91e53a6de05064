package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Controller for the Bluetooth adapter of an Android device.
 *
 */
public class BluetoothController implements BleConstants {

    protected static final String TAG = "BluetoothController";

    /**
     * The adapter for all Bluetooth operations.
     */
    private BluetoothAdapter adapter = null;

    /**
     * -true- once the Bluetooth adapter is ready for use.
     */
    private boolean initialized = false;

    /**
     * Cleans up by nulling the reference to the adapter.
     */
    public void release() {
        // The next initialize call fetches the adapter again.
        adapter = null;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Initializes the Bluetooth adapter.
     *
     * @return 0 on success, 1001 if Bluetooth LE is not supported, 1003 if the Bluetooth adapter
     *         is unavailable, or 1004 if Bluetooth is not enabled.
     */
    public int initialize(Context ctx) {

        Log.i(TAG, "initialize start...");

        int ret = 0;

        // Reset first, so a failed call leaves the controller uninitialized.
        initialized = false;

        // The Android service for interacting with Bluetooth devices at the system level:

        if (adapter == null) {

            // Make sure this device supports BLE devices:

            boolean supported = ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (supported) {

                // Null on hardware without Bluetooth, which is reported as 1003.
                adapter = BluetoothAdapter.getDefaultAdapter();

                if (adapter == null) {
                    ret = 1003;
                    Log.e(TAG, "ERROR: init...unable to get the Bluetooth adapter");

                } else {
                    initialized = true;
                    Log.i(TAG, "INFO: init...Bluetooth LE is initialized");
                }
            } else {
                ret = 1001;
                Log.e(TAG, "ERROR: init...Bluetooth LE not supported in this device");
            }
        } else {
            // A cached adapter skips the LE feature check.
            initialized = true; // Already initialized.
            Log.i(TAG, "INFO: init...Bluetooth LE is already initialized");
        }

        // Report whether Bluetooth is enabled:

        if (initialized) {
            if (isAdapterEnabled()) {
                Log.i(TAG, "INFO: init...Bluetooth initialized and enabled");
            } else {
                // Overrides the success code: the adapter is usable but off, and initialized stays
                // true.
                ret = 1004;
                Log.w(TAG, "WARNING: init...Bluetooth not enabled");
            }
        }
        return ret;
    }

    /**
     * Determines whether the Bluetooth adapter is enabled (turned on).
     *
     * @return -true- if the Bluetooth adapter is enabled.
     */
    public boolean isAdapterEnabled() {
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * Enables or disables the Bluetooth adapter on this system.
     *
     * @param enable Set to -true- to enable the Bluetooth adapter
     * @return -true- if the Bluetooth adapter was updated to the specified state.
     */
    public boolean setBluetoothEnabled(boolean enable) {

        boolean ret = false;

        if (adapter != null) {

            boolean enabled = adapter.isEnabled();

            if (enable && !enabled) {
                // enable() and disable() return true once the change has started; the adapter
                // state switches later.
                ret = adapter.enable();
            } else if (! enable && enabled) {
                ret = adapter.disable();
            } else {
                // Already in the requested state, so nothing is called and the result is true.
                ret = true;
            }
        } else {
            // A null adapter, before initialize or after release, always gives false.
            Log.e(TAG, "ERROR: sBS...Bluetooth adapter is null");
        }

        Log.i(TAG, "set Bluetooth state=" + enable + " result=" + ret);

        return ret;
    }
}
