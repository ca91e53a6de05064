/*
 * Robolectric tests of the per-address state kept by SharedPrefsDeviceStore and of how
 * BleServiceConnection takes a serial from a read result. The store keeps each address as UNKNOWN,
 * GHOST or known with a serial, and listDevices with null lists the known ones. The second test
 * must bind the connection, let time pass for the binding, and register a device config before it
 * feeds read results in.
 */
package com.android.mcm.interrupterconfig.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;

/** The rules the scan list rests on: the address -> serial store, and the serial taken from a read. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreSerialTest {
    private static final String A = "00:80:25:10:00:01";
    private static final String B = "00:80:25:20:00:02";

    @Test
    public void storeKnowsAnAddressOnlyOnceItsSerialIsStored() {
        SharedPrefsDeviceStore store = new SharedPrefsDeviceStore(RuntimeEnvironment.getApplication());

        // A mark stores no serial: getValue is empty, the address is listed only under UNKNOWN,
        // and the known list stays empty.
        store.markUnknown(A);
        assertFalse(store.isKnown(A));
        assertEquals("", store.getValue(A));
        assertEquals(Collections.singletonList(A), store.listDevices("UNKNOWN"));
        assertTrue(store.listDevices(null).isEmpty());

        store.storeValue(A, "20110042");
        // Once a serial is stored, markUnknown and markGhost leave the address known with its
        // serial.
        store.markUnknown(A);
        store.markGhost(A);
        assertTrue(store.isKnown(A));
        assertEquals("20110042", store.getValue(A));
        assertEquals(Collections.singletonList(A), store.listDevices(null));

        store.markUnknown(B);
        store.markGhost(B);
        store.markUnknown(B);
        // After unknown, ghost, unknown, B is listed as GHOST, so a later markUnknown does not
        // turn a ghost back.
        assertEquals(Collections.singletonList(B), store.listDevices("GHOST"));
        // Clearing with UNKNOWN while B is GHOST does nothing; only clearing with the state it
        // holds removes B, as the empty GHOST list then shows.
        store.clearMatchingState(B, "UNKNOWN");
        assertEquals("", store.getValue(B));
        store.clearMatchingState(B, "GHOST");
        store.clearMatchingState(A, "UNKNOWN");
        assertTrue(store.listDevices("GHOST").isEmpty());
        assertTrue(store.isKnown(A));
        // A known address ignores a clear for UNKNOWN and is only forgotten when cleared with
        // KNOWN.
        store.clearMatchingState(A, "KNOWN");
        assertFalse(store.isKnown(A));
    }

    @Test
    public void serialIsTheHexAfterTheSerialCharacteristicUuid() {
        AndroidHost.prepare();
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A);
        shadowOf(device).setName("TH100A");
        BleServiceConnection connection = new BleServiceConnection();
        // Binding is asynchronous, so 100 ms pass before the connection is used.
        connection.bindService(app);
        AndroidHost.advance(100);
        // A's config is registered before any read, so the connection has a device for A whose
        // alias a read can set.
        connection.isDeviceConnected(new BleDeviceConfig(device));
        String serialUuid = BleDeviceConfig.serialNumber.getCharacteristicUuid();

        // Three rejections: another characteristic's UUID, a bare serial with no UUID, and the
        // right UUID for another address; A's alias stays null.
        assertFalse(connection.setMcmDeviceSerialNumber(
                BleDeviceConfig.startDate.getCharacteristicUuid() + "#010125", A));
        assertFalse(connection.setMcmDeviceSerialNumber("20110042", A));
        assertFalse(connection.setMcmDeviceSerialNumber(serialUuid + "#20110042", B));
        assertNull(connection.getDevice(A).getAlias());

        // Only the serial UUID, a hash sign and the serial, for a registered address, is accepted,
        // and the part after the hash sign becomes the alias.
        assertTrue(connection.setMcmDeviceSerialNumber(serialUuid + "#20110042", A));
        assertEquals("20110042", connection.getDevice(A).getAlias());
    }
}
