package com.android.mcm.interrupterconfig.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the device writes rest on: the encoders. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @Test
    public void encodersGiveTheBytesTheDeviceReads() {
        assertEquals("010225", BleServiceConnection.toDateBcd("1/2/25"));
        assertEquals("", BleServiceConnection.toDateBcd("1/2"));
        assertEquals("0905", BleServiceConnection.toHourMinuteBcd("9:5"));
        assertEquals("", BleServiceConnection.toHourMinuteBcd("905"));
        assertEquals("012345", BleServiceConnection.toFourByteHex(0x12345));
        assertEquals("ffffff", BleServiceConnection.toFourByteHex(-1));
        assertEquals("012c", BleServiceConnection.toTwoByteHex(300));
        assertEquals("0000", BleServiceConnection.toTwoByteHex(65536));
        assertEquals("250307140509", BleServiceConnection.toRtcBcd("25:03:07:14:05:09"));
        assertEquals("25030714050901", BleServiceConnection.toRtcBcd("25:03:07:14:05:09:01"));
        assertEquals("", BleServiceConnection.toRtcBcd("25:03"));
    }
}
