/*
 * Forwards Android LE scan callbacks to a ScanEventListener, dropping error codes and null
 * results.
 */
package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 *  Encapsulates the callbacks which alert us to different BLE events.
 *
 */
public final class LeScanCallbackAdapter extends ScanCallback {

    final BleScanner.ScanEventListener listener;

    LeScanCallbackAdapter(BleScanner.ScanEventListener scanEvent) {
        this.listener = scanEvent;
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code is discarded, so the listener learns only that the scan failed.
        this.listener.onScanFailed();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result != null) {
            this.listener.onScanResult(result);
        }
    }
}
