/*
 * Maps four-hex-digit, upper-case GATT short IDs to display names for characteristics and
 * services, and holds two shared constant arrays. Interface fields are implicitly public static
 * final, so implementers such as BluetoothController read them directly.
 */
package com.android.mcm.interrupterconfig.ble;

import java.util.HashMap;

/**
 * Display names of the BLE GATT Services and Characteristics used by the Interrupter devices.
 *
 */

public interface BleConstants {

    /**
     * Keys are bare short IDs such as "2A19", not the lower-case 128-bit strings
     * GattCharacteristicDef builds, so a lookup must pass this short form.
     */
    HashMap<String, String> CHARACTERISTIC_NAMES = new HashMap<String, String>() {{
        put("2A19" , "Battery Percentage");
        put("2A70", "Night Latch");
        put("2A71", "Start Date");
        put("2A72", "Stop Date");
        put("2A73", "Start Time");
        put("2A74", "Stop Time");
        put("2A81", "RTC Flag");
        put("2A83", "RTC Time Read");
        put("2A82", "RTC Time Write");
        put("2A91", "Sync");
        put("2A92", "Serial Number");
        put("2A75", "Interrupter On");
        put("2A76", "Interrupter Off");
        put("2A7C", "GPS Resync");
        put("2A7B", "RTC/GPS Mode");
        put("2A77", "Weekday Selection");
        put("2A26", "Firmware");
        put("2A7D", "UUID Relay");
        put("2A78", "Relay Delay");
    }};

    HashMap<String, String> SERVICE_NAMES
        = new HashMap<String, String>() {{
        put("180F", "Battery");
        put("181B", "RTC");
        put("181A", "Interrupter");
        put("181C", "Sync");
        // Both "181A" and "180A" map to "Interrupter", so a name does not identify one service.
        put("180A", "Interrupter");
    }};

    byte[] ZERO_BYTES = new byte[]{0,0,0,0,0,0,0};

    boolean[] FLAGS = new boolean[]{true,false};
}
