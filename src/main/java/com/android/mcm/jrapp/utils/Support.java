/*
 * Groups static helpers. ResetInfo clears two stores in turn: first the device store entries whose
 * value equals the serial, then the numbered last-scan keys, with all removals committed together
 * at the end.
 */
package com.android.mcm.jrapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.mcm.interrupterconfig.ble.BleDataUtils;
import com.android.mcm.interrupterconfig.ble.SharedPrefsDeviceStore;

public class Support {

    public static class ResetInfo {

        /**
         * Forgets what the app has stored about the device with this serial number: the address
         * the scan list keeps for it and the saved scan entries "name#serial", so the next scan
         * reads its serial number again.
         */
        public static void apply(Context context, String serialNumber) {
            SharedPrefsDeviceStore store = new SharedPrefsDeviceStore(context);
            for (String address : store.listDevices(null)) {
                // An address is cleared only when its stored value equals the serial exactly, so a
                // partial match leaves it alone.
                if (store.getValue(address).equals(serialNumber)) store.clearMatchingState(address, serialNumber);
            }

            SharedPreferences settings = context.getSharedPreferences("bleServicePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Only the keys LAST_SCAN_DEVICES0 through LAST_SCAN_DEVICES9 are checked. The match
            // needs the delimiter before the serial, so serial 42 does not match an entry ending
            // in 1042.
            for (int x = 0; x < 10; x++) {
                String deviceInfo = settings.getString("LAST_SCAN_DEVICES" + x, null);
                if (deviceInfo != null && deviceInfo.endsWith(BleDataUtils.delimiter + serialNumber)) editor.remove("LAST_SCAN_DEVICES" + x);
            }
            // The removals are gathered on one editor and written together by apply, which returns
            // without waiting for the write.
            editor.apply();
        }
    }
}
