/*
 * Robolectric tests of three rules the BLE link rests on: the static encoders of
 * BleServiceConnection that turn entered text into hex strings, the characteristics that
 * BleDeviceConfig's services hold, and BluetoothLeService keeping one link at a time. The encoder
 * and config tests need no prepared host; the link test prepares AndroidHost and advances time so
 * each connection completes before it is checked.
 */
package com.android.mcm.interrupterconfig.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;
import standin.Peripheral;
import standin.Peripherals;

/** The rules the device link rests on: the encoders, the services a device's config holds, one link at a time. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @Test
    public void encodersGiveTheBytesTheDeviceReads() {
        // Each slash-separated field is padded to two digits, so 1/2/25 gives 01, 02, 25; fewer
        // than three fields gives an empty string.
        assertEquals("010225", BleServiceConnection.toDateBcd("1/2/25"));
        assertEquals("", BleServiceConnection.toDateBcd("1/2"));
        // Hour and minute are padded to two digits each, so 9:5 gives 0905; without a colon the
        // result is empty.
        assertEquals("0905", BleServiceConnection.toHourMinuteBcd("9:5"));
        assertEquals("", BleServiceConnection.toHourMinuteBcd("905"));
        // Six hex digits with leading zeros: 0x12345 gives 012345, and -1 keeps only its low 24
        // bits, all ones.
        assertEquals("012345", BleServiceConnection.toThreeByteHex(0x12345));
        assertEquals("ffffff", BleServiceConnection.toThreeByteHex(-1));
        // Four hex digits: 300 is 0x012c, while 65536 is 0x10000, whose low 16 bits are all zero.
        assertEquals("012c", BleServiceConnection.toTwoByteHex(300));
        assertEquals("0000", BleServiceConnection.toTwoByteHex(65536));
        // Six colon fields give six bytes and a seventh field adds a seventh byte, while two
        // fields are rejected with an empty string.
        assertEquals("250307140509", BleServiceConnection.toRtcBcd("25:03:07:14:05:09"));
        assertEquals("25030714050901", BleServiceConnection.toRtcBcd("25:03:07:14:05:09:01"));
        assertEquals("", BleServiceConnection.toRtcBcd("25:03"));
        // A time alone is sent with today's date before it
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        // The expected date uses the same yyMMdd pattern on today, so the test holds on any day.
        assertEquals(today + "140509", BleServiceConnection.toRtcBcd("14:5:9"));
    }

    @Test
    public void configuredServicesHoldTheScheduleAndRelayCharacteristics() {
        // The name is set before the config is built, and the test expects this device's config to
        // hold the listed characteristics.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:80:25:20:00:02");
        shadowOf(device).setName("JPL100");
        List<String> held = new ArrayList<>();
        for (BluetoothGattService service : new BleDeviceConfig(device).getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                held.add(characteristic.getUuid().toString());
            }
        }
        for (GattCharacteristicDef listed : new GattCharacteristicDef[] {BleDeviceConfig.nightLatch,
                BleDeviceConfig.startDate, BleDeviceConfig.offCycle, BleDeviceConfig.relay, BleDeviceConfig.relayDelay}) {
            // The UUID is the failure message, so a failing run names the missing characteristic.
            assertTrue(listed.getCharacteristicUuid(), held.contains(listed.getCharacteristicUuid()));
        }
    }

    @Test
    public void connectingAnotherDeviceClosesTheEarlierLink() {
        AndroidHost.prepare();
        Peripheral first = Peripherals.th100a("00:80:25:10:00:01", "20110042");
        Peripheral second = Peripherals.jpl100("00:80:25:20:00:02", "10220017");
        BluetoothLeService service = BluetoothLeService.getInstance();
        // Both initializeBle and connect are expected to return 0 when they succeed.
        assertEquals(0, service.initializeBle());
        assertEquals(0, service.connect(first.address()));
        // 500 ms lets the connection complete before isConnected is checked.
        AndroidHost.advance(500);
        assertTrue(first.isConnected());

        // The second device is connected without a disconnect first, and the test expects the
        // service itself to close the first link.
        assertEquals(0, service.connect(second.address()));
        AndroidHost.advance(500);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
    }
}
