/*
 * Calls JrMainActivity's helpers directly on an activity that has only been created, not started
 * or resumed. The helpers covered are the checks on typed dates, times and cycles, the splitting
 * of device responses through BleDataUtils, and the way raw bytes fill the fields, the clock text
 * and the battery icon. Each result is checked against the text or drawable resource it produces.
 */
package com.android.mcm.jrapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.mcm.com.jrapp.R;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mcm.interrupterconfig.ble.BleDataUtils;
import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules JrMainActivity's jobs rest on: the form checks and the reading of device responses. */
@RunWith(RobolectricTestRunner.class)
public class JrMainRulesTest {

    private JrMainActivity screen;

    @Before
    public void createScreen() {
        // Only onCreate runs, so the views exist for the helpers to fill.
        screen = Robolectric.buildActivity(JrMainActivity.class).create().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void normalizeDateTakesMonthDayTwoDigitYear() {
        // Month and day are padded to two digits. The month must be 1 to 12, the day at most 31,
        // and the year exactly two digits and not 00. Missing parts or letters give null.
        assertEquals("01/05/24", screen.normalizeDate("1/5/24"));
        assertEquals("12/31/99", screen.normalizeDate("12/31/99"));
        for (String bad : new String[] {"", "13/5/25", "0/5/25", "1/32/25", "1/5/00", "1/5/2024", "1/5/", "1/5", "a/5/25"}) {
            assertNull(bad, screen.normalizeDate(bad));
        }
    }

    @Test
    public void normalizeTimeTakesHoursAndMinutesOfTheDay() {
        // Hours must be 0 to 23 and minutes 0 to 59, and both are padded. Seconds, a missing colon
        // and three-digit hours give null.
        assertEquals("09:05", screen.normalizeTime("9:5"));
        assertEquals("00:00", screen.normalizeTime("0:00"));
        assertEquals("23:59", screen.normalizeTime("23:59"));
        for (String bad : new String[] {"", "13:70", "24:00", "12:30:00", "930", "123:0", "a:30"}) {
            assertNull(bad, screen.normalizeTime(bad));
        }
    }

    @Test
    public void validateCycleTakesAnyIntAsTyped() {
        // Any text that parses as an int comes back exactly as typed, with leading zeros and sign
        // kept. Empty text, decimals and 4294967296, which is past the int range, give null.
        assertEquals("90", screen.validateCycle("90"));
        assertEquals("007", screen.validateCycle("007"));
        assertEquals("-5", screen.validateCycle("-5"));
        assertNull(screen.validateCycle(""));
        assertNull(screen.validateCycle("1.5"));
        assertNull(screen.validateCycle("4294967296"));
    }

    @Test
    public void responsesSplitIntoCharacteristicAndBcdValuesAsShown() {
        String startDate = BleDeviceConfig.startDate.getCharacteristicUuid();
        // A response is the characteristic UUID, then '#', then hex data. "031525" becomes the
        // bytes 03 15 25. A response with nothing after '#' gives null.
        String response = startDate + "#031525";
        assertEquals(startDate, BleDataUtils.parseUuidFromDataString(response));
        byte[] date = BleDataUtils.parseDataFromDataString(response, startDate);
        assertArrayEquals(new byte[] {0x03, 0x15, 0x25}, date);
        assertNull(BleDataUtils.parseDataFromDataString(startDate + "#", startDate));

        // Dates and times are BCD, cycles three bytes big-endian, the clock's last three bytes h m s.
        screen.showDeviceSettings(date, new byte[] {0x12, 0x31, 0x26}, new byte[] {0x07, 0x30},
                new byte[] {0x18, 0x45}, new byte[] {0x01, (byte) 0xE2, 0x40},
                new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        assertEquals("03/15/25", text(R.id.editStartDate));
        assertEquals("12/31/26", text(R.id.editStopDate));
        assertEquals("07:30", text(R.id.editStartTime));
        assertEquals("18:45", text(R.id.editStopTime));
        assertEquals("123456", text(R.id.editOnCycle));
        assertEquals("16777215", text(R.id.editOffCycle));
        // Null arrays leave their fields as they were. A one-byte cycle also leaves the on-cycle
        // at 123456.
        screen.showDeviceSettings(null, null, null, null, new byte[] {0x01}, null);
        assertEquals("123456", text(R.id.editOnCycle));
        // Bytes 3 to 5 of a six-byte clock are shown as hours, minutes and seconds in BCD. A
        // three-byte array gives the empty string.
        assertEquals("09:41:07", screen.formatRtc(new byte[] {0x25, 0x01, 0x31, 0x09, 0x41, 0x07}));
        assertEquals("", screen.formatRtc(new byte[] {0x09, 0x41, 0x07}));

        // The battery percent picks one of five icons.
        int[][] bands = {{88, R.drawable.battery_full}, {87, R.drawable.battery_3q}, {66, R.drawable.battery_2q},
            {17, R.drawable.battery_1q}, {16, R.drawable.battery_empty}, {(byte) 0xC8, R.drawable.battery_empty}};
        for (int[] band : bands) {
            screen.updateBattery(band[0]);
            assertEquals(band[1], shadowOf(((ImageView) screen.findViewById(R.id.imageBattery)).getDrawable())
                    .getCreatedFromResId());
        }
    }
}
