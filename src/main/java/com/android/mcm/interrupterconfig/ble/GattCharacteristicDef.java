/*
 * Holds one GATT characteristic: its group, display name, service and characteristic UUIDs, a
 * fixed 16-byte data buffer and a numeric value taken from the buffer's first four bytes. The
 * constructor normalises both UUIDs so that BleDeviceConfig's comparisons against lower-cased
 * input strings can match.
 */
package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Defines a BLE GATT characteristic.
 *
 */

public class GattCharacteristicDef {

    private String group = null;

    private String serviceUuid = null;
    private String displayName = null;
    private String characteristicUuid = null;
    private BluetoothGattCharacteristic characteristic = null;
    private long value = 0;
    private static int DATA_LENGTH = 16;
    private static int SHORT_DATA_LENGTH = 4;
    /**
     * Allocated once per instance, and setData copies into it, so neither the caller's array nor
     * DEFAULT_DATA is shared.
     */
    private byte[] data = new byte[DATA_LENGTH];
    private static byte[] DEFAULT_DATA = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private boolean enabled = false;

    public GattCharacteristicDef(String group, String serviceUuid, String displayName,
                          String characteristicUuid, byte[] data, long val,
                          boolean isEnabled) {

        this.group = group;
        this.displayName = displayName;

        if (serviceUuid != null && serviceUuid.length() == 4) {
            // Expands a short ID with the Bluetooth base UUID: "180F" becomes "0000" + "180f" +
            // "-0000-1000-8000-00805f9b34fb", giving "0000180f-0000-1000-8000-00805f9b34fb". Any
            // other length is kept as given, with its case unchanged.
            this.serviceUuid = "0000".toLowerCase() + serviceUuid.toLowerCase() +
                ("00000000-0000-1000-8000-00805F9B34FB".substring(8)).toLowerCase();
        } else {
            this.serviceUuid = serviceUuid;
        }

        if (characteristicUuid != null && characteristicUuid.length() == 4) {
            this.characteristicUuid = "0000".toLowerCase() + characteristicUuid.toLowerCase() +
                ("00000000-0000-1000-8000-00805F9B34FB".substring(8)).toLowerCase();
        } else {
            this.characteristicUuid = characteristicUuid;
        }

        if (data != null) {
            setData(data, data.length, false);
        } else {
            setData(DEFAULT_DATA, DEFAULT_DATA.length, false);
        }
        this.value = val;
        this.enabled = isEnabled;
        this.characteristic = null;
    }

    public String getCharacteristicUuid() { return this.characteristicUuid; }

    public boolean isEnabled() { return this.enabled; }

    public String getServiceUuid() { return this.serviceUuid; }

    private void setValueFromBytes(byte b1, byte b2, byte b3, byte b4) {

        // Big-endian assembly, with each byte masked because Java bytes sign-extend. Bytes 00 00
        // 01 2C give 300. The expression is an int, so a first byte of 0x80 or more yields a
        // negative long.
        this.value = ((b1 << 24) & 0xFF000000 | (b2 << 16) & 0x00FF0000 |
            (b3 << 8) & 0x0000FF00 | b4 & 0x000000FF);
    }

    public void setData(byte[] data, int len, boolean setValue) {

        // Copies min(len, 16) bytes and zero-fills the rest, so data must hold at least that many
        // bytes.
        for (int i = 0; i < DATA_LENGTH; i++){
            this.data[i] = (i < len) ? data[i] : 0x00;
        }

        // Update the numeric data value, if requested and possible:

        if (setValue) {
            byte[] shortData = new byte[SHORT_DATA_LENGTH];
            for (int i = 0; i < SHORT_DATA_LENGTH; i++){
                shortData[i] = (i < len) ? data[i] : 0x00;
            }
            setValueFromBytes(shortData[0], shortData[1], shortData[2], shortData[3]);
        }
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
