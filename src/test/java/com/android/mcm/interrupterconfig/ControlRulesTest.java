/*
 * Checks ControlActivity's rules without any peripheral. Each screen is only created, never
 * started or resumed, and values are fed in through setters and the service's parseReadValue. The
 * zone is fixed at UTC+05:30 as in the screen tests, so conversions cross midnight. tearDown
 * destroys every screen and restores the zone.
 */
package com.android.mcm.interrupterconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;
import com.android.mcm.interrupterconfig.ble.GattCharacteristicDef;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules the device screen rests on, on a screen that is not connected: the form check, the
 * UTC/local conversion of JPL100 dates and times, and where the read chain ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final List<ActivityController<ControlActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // UTC+05:30, no daylight saving: a conversion crosses midnight when the hours do
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void tearDown() {
        // Leaving a screen destroys it, which ends its status bar's timer
        for (ActivityController<ControlActivity> screen : screens) {
            screen.destroy();
        }
        TimeZone.setDefault(zone);
    }

    /**
     * Only create runs, so onStart and onResume never do and no connection starts. Address and
     * serial are fixed, and only the name changes between the TH100A and JPL100 cases.
     */
    private ControlActivity screen(String name) {
        Bundle device = new Bundle();
        device.putString("BLE_KEY_NAME", name);
        device.putString("BLE_KEY_ADDRESS", "00:11:22:33:44:99");
        device.putString("BLE_KEY_SN", "10010099");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("BLE_KEY_BUNDLE", device);
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class, intent).create();
        screens.add(controller);
        return controller.get();
    }

    private static void fill(ControlActivity screen, String... values) {
        // Values go in this order, and all six must be given, because each index is read without a
        // length check.
        int[] ids = {R.id.editStartDate, R.id.editStopDate, R.id.editStartTime, R.id.editStopTime,
                R.id.editOnCycle, R.id.editOffCycle};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static String text(ControlActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The service hands the screen a value read, as "<uuid>#<HEX>". */
    private static void read(ControlActivity screen, GattCharacteristicDef def, String hex) {
        // parseReadValue takes "<uuid>#<hex>". Every read in these tests must return 42, or the
        // assert fails.
        assertEquals(42, screen.getBleService().parseReadValue(def.getCharacteristicUuid() + "#" + hex));
    }

    @Test
    public void formTakesDatesTimesAndCyclesInTheWriteFormats() {
        ControlActivity screen = screen("TH100A");
        // Single digits are padded on read: 1/5/25 becomes 01/05/25 and 9:5 becomes 09:05.
        fill(screen, "1/5/25", "12/31/25", "9:5", "17:00", "300", "600");
        assertTrue(screen.isFormValid());
        assertEquals("01/05/25", screen.getStartDate());
        assertEquals("12/31/25", screen.getStopDate());
        assertEquals("09:05", screen.getStartTime());
        assertEquals("17:00", screen.getStopTime());
        assertEquals(300, screen.getOnCycle());
        assertEquals(600, screen.getOffCycle());

        // Each row breaks one rule: month 13, day 32, a four-digit year, no year, hour 24, minute
        // 60, seconds given, a fractional cycle, an empty cycle.
        String[][] invalid = {
            {"13/5/25", "12/31/25", "9:05", "17:00", "300", "600"},
            {"1/5/25", "1/32/25", "9:05", "17:00", "300", "600"},
            {"1/5/2025", "12/31/25", "9:05", "17:00", "300", "600"},
            {"1/5", "12/31/25", "9:05", "17:00", "300", "600"},
            {"1/5/25", "12/31/25", "24:00", "17:00", "300", "600"},
            {"1/5/25", "12/31/25", "9:05", "9:60", "300", "600"},
            {"1/5/25", "12/31/25", "9:05", "12:30:00", "300", "600"},
            {"1/5/25", "12/31/25", "9:05", "17:00", "1.5", "600"},
            {"1/5/25", "12/31/25", "9:05", "17:00", "300", ""},
        };
        for (String[] form : invalid) {
            fill(screen, form);
            assertFalse(String.join(" ", form), screen.isFormValid());
        }
        // A failed check keeps the last valid values, so the start date is still the one from the
        // valid form.
        assertEquals("an invalid form leaves the values as they were", "01/05/25", screen.getStartDate());
    }

    @Test
    public void jplDatesAndTimesTurnBetweenUtcAndLocalTime() {
        ControlActivity screen = screen("JPL100");
        TimeZone local = screen.getZoneLocal();
        TimeZone utc = screen.getZoneUtc();
        // UTC 03/01/25 20:00 plus 5:30 is local 03/02/25 01:30, and converting that back gives the
        // UTC parts again.
        assertEquals("03/02/25", screen.formatParts("03/01/25 20:00", utc, local, screen.getFormatDate()));
        assertEquals("01:30", screen.formatParts("03/01/25 20:00", utc, local, screen.getFormatTime()));
        assertEquals("03/01/25", screen.formatParts("03/02/25 01:30", local, utc, screen.getFormatDate()));
        assertEquals("20:00", screen.formatParts("03/02/25 01:30", local, utc, screen.getFormatTime()));
        // Local 01/01/26 00:29 minus 5:30 is UTC 12/31/25 18:59. combineDateTime receives the
        // screen's calendar after setStopDateTimeParts.
        screen.setStopDateTimeParts("01/01/26 00:29");
        assertEquals("12/31/25", ControlActivity.Companion.combineDateTime(
                screen, screen.getCalendar(), local, utc, screen.getFormatDate()));
        assertEquals("18:59", ControlActivity.Companion.combineDateTime(
                screen, screen.getCalendar(), local, utc, screen.getFormatTime()));
    }

    @Test
    public void th100aChainEndsAt12AndJpl100ChainAt15() {
        ControlActivity th = screen("TH100A");
        // With sequencing on at step 11, a TH100A ends the chain after the night-latch read: the
        // type goes back to 0 and sequencing turns off.
        th.setReadType(11);
        th.setReadSequencing(true);
        read(th, BleDeviceConfig.nightLatch, "01");
        assertEquals(0, th.getReadType());
        assertFalse(th.isReadSequencing());
        assertTrue(((CheckBox) th.findViewById(R.id.checkNightLatch)).isChecked());

        ControlActivity jpl = screen("JPL100");
        // The JPL100 values are set in UTC, so the end of the chain has something to convert to
        // local time.
        jpl.setStartDate("03/01/25");
        jpl.setStartTime("20:00");
        jpl.setStopDate("12/31/25");
        jpl.setStopTime("19:00");
        jpl.setReadType(11);
        jpl.setReadSequencing(true);
        // For a JPL100 the chain goes on past night latch to step 12.
        read(jpl, BleDeviceConfig.nightLatch, "00");
        assertEquals(12, jpl.getReadType());
        read(jpl, BleDeviceConfig.daysOfWeek, "00010000000100");
        // GPS mode 01 moves the chain to step 13 so the resync is read next.
        read(jpl, BleDeviceConfig.rtcGpsMode, "01");
        assertEquals("the GPS step reads the resync next", 13, jpl.getReadType());
        read(jpl, BleDeviceConfig.gpsResync, "0078");
        // Relay 01 moves the chain to step 14 so the relay delay is read next.
        read(jpl, BleDeviceConfig.relay, "01");
        assertEquals("the relay step reads the relay delay next", 14, jpl.getReadType());
        assertTrue(jpl.isReadSequencing());
        // The relay delay read ends the chain: the type returns to 0, sequencing turns off, and
        // the UTC values are shown in local time.
        read(jpl, BleDeviceConfig.relayDelay, "01f4");
        assertEquals(0, jpl.getReadType());
        assertFalse(jpl.isReadSequencing());
        // UTC 03/01 20:00 shows as local 03/02, and stop time 19:00 shows as 00:30.
        assertEquals("the dates and times turned into local time", "03/02/25", text(jpl, R.id.editStartDate));
        assertEquals("00:30", text(jpl, R.id.editStopTime));
    }
}
