/*
 * Drives the device screen end to end under Robolectric. Each test registers a TH100A or JPL100
 * peripheral with seeded characteristic hex values and opens ControlActivity through an intent
 * bundle. It then advances host time so connecting and reading finish, and checks either the views
 * or the hex the peripheral now holds. Every test runs in a fixed UTC+05:30 zone so JPL100 UTC
 * conversions give known results. Every screen opened is recorded so tearDown can destroy it and
 * restore the zone.
 */
package com.android.mcm.interrupterconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.mcm.interrupterconfig.utils.SelectionActivity;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;
import standin.Peripheral;
import standin.Peripherals;

/**
 * The device screen with a TH100A or JPL100 stand-in in range: opening it from the scan list,
 * the values read, Set, Save/Load, Sync and the clock, and the days picked in SelectionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    /**
     * The addresses the two peripherals are registered under: TH for the TH100A tests and JPL for
     * the JPL100 tests.
     */
    private static final String TH = "00:80:25:10:00:11";
    private static final String JPL = "00:80:25:20:00:12";
    /**
     * JUnit builds a new instance per test, so this field captures the default zone before setUp
     * replaces it; tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds every controller that show builds, so tearDown can destroy each one even when a test
     * fails midway.
     */
    private final List<ActivityController<ControlActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // UTC+05:30, no daylight saving: a conversion crosses midnight when the hours do
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Prepares the host before each test. Tests then register peripherals and move time
        // forward with AndroidHost.advance.
        AndroidHost.prepare();
    }

    @After
    public void tearDown() {
        // Leaving a screen destroys it, which ends its status bar's timer
        for (ActivityController<ControlActivity> screen : screens) {
            screen.destroy();
        }
        TimeZone.setDefault(zone);
    }

    private ActivityController<ControlActivity> show(Intent intent) {
        // setup takes the activity through create, start and resume. No host time passes here, so
        // nothing has connected yet when this returns.
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        screens.add(controller);
        return controller;
    }

    private static Intent intentFor(Peripheral device) {
        // Packs name, address and serial under the BLE_KEY_ keys and attaches them as the single
        // BLE_KEY_BUNDLE extra the screen reads.
        Bundle bundle = new Bundle();
        bundle.putString("BLE_KEY_NAME", device.name());
        bundle.putString("BLE_KEY_ADDRESS", device.address());
        bundle.putString("BLE_KEY_SN", device.serial());
        return new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class)
                .putExtra("BLE_KEY_BUNDLE", bundle);
    }

    /** Opens the screen for the device and lets it connect and read. */
    private ActivityController<ControlActivity> open(Peripheral device) {
        ActivityController<ControlActivity> controller = show(intentFor(device));
        // Ten seconds of host time lets the connect, discovery and read steps run before the test
        // looks at the screen.
        AndroidHost.advance(10000);
        return controller;
    }

    private static String text(Activity screen, int id) {
        // Works for EditTexts too, since they are TextViews, and returns what is shown as a plain
        // string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void edit(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private static void click(Activity screen, int id) {
        // performClick runs the view's click listener at once, on the test thread.
        screen.findViewById(id).performClick();
    }

    /** Runs the screen the app started for a result, clicks the button, and hands the result back. */
    private static void answer(Activity screen, int button) {
        // The started activity is always built as MessageActivity from the pending request, so
        // this helper only suits prompts the screen shows through that class.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Activity started = Robolectric.buildActivity(MessageActivity.class, request.intent).setup().get();
        click(started, button);
        // Hands the code and intent the clicked button set back to the screen's result handling.
        shadowOf(screen).receiveResult(request.intent, shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
    }

    @Test
    public void tappingAScanRowOpensThatDeviceConnected() {
        // Two peripherals are registered, and 15 seconds of scanning in MainActivity must list
        // both rows.
        Peripherals.th100a(TH, "20110042");
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AndroidHost.advance(15000);
        RecyclerView list = main.findViewById(R.id.listDevices);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row is picked by its serial text, since the test does not rely on the order of
            // the rows.
            if (((TextView) row.findViewById(R.id.text_serial_num)).getText().toString().equals(jpl.serial())) {
                row.performClick();
            }
        }
        // Clicking only records the intent. The test starts ControlActivity from it itself, so the
        // screen gets exactly the bundle MainActivity built.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());

        ControlActivity screen = show(started).get();
        AndroidHost.advance(10000);
        assertTrue(jpl.isConnected());
        // connectState must read 22 together with the peripheral reporting a link.
        assertEquals(22, screen.getBleService().connectState);
        // The title joins name and serial with '#'.
        assertEquals("JPL100#20220017", screen.getActionBar().getTitle().toString());
    }

    @Test
    public void th100aValuesShowAsTheDeviceHoldsThem() {
        // Seeded values that the assertions below read back: 2A71 030725 shows as 03/07/25, 2A73
        // 0630 as 06:30, 2A75 0003e8 as 1000, 2A76 001388 as 5000, and 2A70 01 as a checked night
        // latch.
        Peripheral th = Peripherals.th100a(TH, "20110042").battery(40).firmware("v1.0")
                .store("2A71", "030725").store("2A72", "113025").store("2A73", "0630").store("2A74", "1845")
                .store("2A75", "0003e8").store("2A76", "001388").store("2A70", "01");
        // A TH100A clock shows with no zone shift, so the Clock line starts with these same date
        // and hour.
        th.clock(LocalDateTime.of(2025, 3, 7, 14, 5, 9));
        ActivityController<ControlActivity> controller = show(intentFor(th));
        ControlActivity screen = controller.get();
        View bar = screen.findViewById(R.id.layoutStatus);
        List<String> stages = new ArrayList<>();
        // Polls the status bar every 100 ms for ten seconds and records each new label while the
        // bar is visible. Dots are stripped so "Connecting." and "Connecting..." count as one
        // stage.
        for (int i = 0; i < 100; i++) {
            String stage = text(screen, R.id.textProgress).replace(".", "");
            if (bar.getVisibility() == View.VISIBLE && !stages.contains(stage)) {
                stages.add(stage);
            }
            AndroidHost.advance(100);
        }
        // The stages must appear in exactly this order, and the bar must be hidden once reading
        // ends.
        assertEquals(List.of("Connecting", "Discovering", "Reading"), stages);
        assertEquals(View.GONE, bar.getVisibility());

        assertEquals("TH100A#20110042", screen.getActionBar().getTitle().toString());
        assertEquals("40%", text(screen, R.id.textBattery));
        assertEquals("Firmware v1.0", text(screen, R.id.textFirmware));
        // Only the tens digit of the minute is matched, so a clock that moves from 14:05 to 14:09
        // during the test still passes.
        assertTrue(text(screen, R.id.textClock), text(screen, R.id.textClock).startsWith("Clock 03/07/25 14:0"));
        assertEquals("03/07/25", text(screen, R.id.editStartDate));
        assertEquals("11/30/25", text(screen, R.id.editStopDate));
        assertEquals("06:30", text(screen, R.id.editStartTime));
        assertEquals("18:45", text(screen, R.id.editStopTime));
        assertEquals("1000", text(screen, R.id.editOnCycle));
        assertEquals("5000", text(screen, R.id.editOffCycle));
        assertTrue(((CheckBox) screen.findViewById(R.id.checkNightLatch)).isChecked());
        // The JPL-only section stays hidden for a TH100A.
        assertEquals(View.GONE, screen.findViewById(R.id.layoutJpl).getVisibility());

        // Pausing starts the disconnect at once. The label changes immediately, and the link must
        // be gone within three seconds.
        controller.pause();
        assertEquals("Disconnecting", text(screen, R.id.textProgress).replace(".", ""));
        AndroidHost.advance(3000);
        assertFalse(th.isConnected());
    }

    @Test
    public void jpl100ValuesShowInLocalTime() {
        // JPL100 values are held in UTC: start 03/01/25 20:00 and stop 12/31/25 19:00.
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017")
                .store("2A71", "030125").store("2A73", "2000").store("2A72", "123125").store("2A74", "1900")
                .store("2A77", "00010000000100").store("2A7B", "01").store("2A7C", "0078")
                .store("2A7D", "01").store("2A78", "01f4");
        jpl.clock(LocalDateTime.of(2025, 3, 1, 20, 0, 0));
        ControlActivity screen = open(jpl).get();
        // Adding 5:30 turns 03/01 20:00 into 03/02 01:30, and 12/31 19:00 into 01/01/26 00:30, so
        // both dates move forward a day.
        assertEquals("03/02/25", text(screen, R.id.editStartDate));
        assertEquals("01:30", text(screen, R.id.editStartTime));
        assertEquals("01/01/26", text(screen, R.id.editStopDate));
        assertEquals("00:30", text(screen, R.id.editStopTime));
        assertTrue(text(screen, R.id.textClock), text(screen, R.id.textClock).startsWith("Clock 03/02/25 01:3"));
        // 2A77 reads as seven one-byte flags beginning with Sunday, as both day tests show. Here
        // 00 01 00 00 00 01 00 sets Monday and Friday.
        assertEquals("Days: Monday, Friday", text(screen, R.id.textDays));
        assertEquals("GPS/RTC mode: GPS", text(screen, R.id.textGpsMode));
        // Hex counts show in decimal: 0078 is 120 and 01f4 is 500.
        assertEquals("120", text(screen, R.id.editGpsSync));
        assertEquals("Relay: On", text(screen, R.id.textRelay));
        assertEquals("500", text(screen, R.id.editRelayDelay));
    }

    @Test
    public void setWritesTheEditedValuesJpl100DatesAndTimesInUtc() {
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017");
        ControlActivity screen = open(jpl).get();
        // Edit unlocks the fields. The single-digit entries below are accepted and padded by the
        // form.
        click(screen, R.id.buttonEdit);
        // Subtracting 5:30, local 03/02/25 01:30 becomes UTC 03/01/25 20:00, and 01/01/26 00:29
        // becomes 12/31/25 18:59. These are the hex values asserted below.
        edit(screen, R.id.editStartDate, "3/2/25");
        edit(screen, R.id.editStartTime, "1:30");
        edit(screen, R.id.editStopDate, "1/1/26");
        edit(screen, R.id.editStopTime, "0:29");
        edit(screen, R.id.editOnCycle, "1000");
        edit(screen, R.id.editRelayDelay, "700");
        // The click toggles the box, and the result goes out as 01.
        click(screen, R.id.checkNightLatch);
        click(screen, R.id.buttonSet);
        AndroidHost.advance(5000);
        assertEquals("030125", jpl.hex("2A71"));
        assertEquals("2000", jpl.hex("2A73"));
        assertEquals("123125", jpl.hex("2A72"));
        assertEquals("1859", jpl.hex("2A74"));
        // An on cycle of 1000 goes out as the three bytes 0003e8, and a relay delay of 700 as the
        // two bytes 02bc.
        assertEquals("0003e8", jpl.hex("2A75"));
        assertEquals("02bc", jpl.hex("2A78"));
        assertEquals("01", jpl.hex("2A70"));
        // After the write the form still shows local time, not the UTC that was sent.
        assertEquals("03/02/25", text(screen, R.id.editStartDate));
    }

    @Test
    public void anInvalidDateOrTimeStopsTheWriteWithAMessage() {
        Peripheral th = Peripherals.th100a(TH, "20110042");
        ControlActivity screen = open(th).get();
        // 2/30/2025 fails the date check and 8:75 fails the minute check. Each pair is tried in
        // turn, starting again from Edit.
        String[][] fields = {{"2/30/2025", "8:00"}, {"2/3/25", "8:75"}};
        for (String[] field : fields) {
            click(screen, R.id.buttonEdit);
            edit(screen, R.id.editStartDate, field[0]);
            edit(screen, R.id.editStartTime, field[1]);
            click(screen, R.id.buttonSet);
            AndroidHost.advance(3000);
            // The error reaches the user as a started activity carrying the text in its Message
            // extra.
            Intent message = shadowOf(screen).getNextStartedActivity();
            assertEquals("Invalid format for device property(s)", message.getStringExtra("Message"));
            // The peripheral still holds its opening values, 010125 and 0800, so neither field was
            // written.
            assertEquals("010125", th.hex("2A71"));
            assertEquals("0800", th.hex("2A73"));
        }
    }

    @Test
    public void belowFirmware11TheRelayWritesAreSkippedAndTheRestCompletes() {
        // Firmware v1.0 is below the level the test name gives for relay writes.
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017").firmware("v1.0");
        ControlActivity screen = open(jpl).get();
        click(screen, R.id.buttonEdit);
        click(screen, R.id.textRelay);
        // The relay picker's result is handed straight back with On selected, without running the
        // picker itself.
        Intent relay = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(relay, Activity.RESULT_OK,
                new Intent().putExtra("Selections", new String[] {"On"}));
        assertEquals("Relay: On", text(screen, R.id.textRelay));
        edit(screen, R.id.editRelayDelay, "700");
        edit(screen, R.id.editGpsSync, "30");
        edit(screen, R.id.editOffCycle, "900");
        click(screen, R.id.checkNightLatch);
        click(screen, R.id.buttonSet);
        AndroidHost.advance(5000);
        // Relay and relay delay keep 00 and 0064 (100) instead of On and 700. GPS resync 30
        // (001e), off cycle 900 (000384) and the latch are still written.
        assertEquals("00", jpl.hex("2A7D"));
        assertEquals("0064", jpl.hex("2A78"));
        assertEquals("001e", jpl.hex("2A7C"));
        assertEquals("000384", jpl.hex("2A76"));
        assertEquals("01", jpl.hex("2A70"));
    }

    @Test
    public void loadWritesBackTheSavedValues() {
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017")
                .store("2A71", "030125").store("2A73", "2000").store("2A77", "00010000000100")
                .store("2A7B", "01").store("2A7D", "01").store("2A78", "01f4");
        ControlActivity screen = open(jpl).get();
        // Save records the values on the form now, before any edit.
        click(screen, R.id.buttonSave);
        assertEquals("Saved values...", ShadowToast.getTextOfLatestToast());

        click(screen, R.id.buttonEdit);
        // Local 4/1/25 at the shown 01:30 start is UTC 03/31/25 20:00, so 2A71 becomes 033125.
        edit(screen, R.id.editStartDate, "4/1/25");
        edit(screen, R.id.editRelayDelay, "900");
        click(screen, R.id.buttonSet);
        AndroidHost.advance(5000);
        assertEquals("033125", jpl.hex("2A71"));
        // Days, GPS mode and relay are changed on the peripheral directly, so Load has to write
        // them back too, not only the fields edited on the form.
        jpl.store("2A77", "00000000000000").store("2A7B", "02").store("2A7D", "00");

        // Load writes the whole saved set to the peripheral and puts it back on the form. For
        // example, 2A78 returns to 01f4, the 500 that was saved.
        click(screen, R.id.buttonLoad);
        AndroidHost.advance(5000);
        assertEquals("Loaded values...", ShadowToast.getTextOfLatestToast());
        assertEquals("03/02/25", text(screen, R.id.editStartDate));
        assertEquals("500", text(screen, R.id.editRelayDelay));
        assertEquals("030125", jpl.hex("2A71"));
        assertEquals("2000", jpl.hex("2A73"));
        assertEquals("01f4", jpl.hex("2A78"));
        assertEquals("00010000000100", jpl.hex("2A77"));
        assertEquals("01", jpl.hex("2A7B"));
        assertEquals("01", jpl.hex("2A7D"));
    }

    @Test
    public void loadWithNothingSavedSaysSoAndChangesNothing() {
        Peripheral th = Peripherals.th100a(TH, "20110042");
        ControlActivity screen = open(th).get();
        // Nothing was saved for this device, so Load only reports it; the form and the peripheral
        // keep their opening values.
        click(screen, R.id.buttonLoad);
        AndroidHost.advance(3000);
        assertEquals("No save data found for this device", ShadowToast.getTextOfLatestToast());
        assertEquals("01/01/25", text(screen, R.id.editStartDate));
        assertEquals("010125", th.hex("2A71"));
    }

    @Test
    public void syncWritesTheFlagOnlyAfterOkAndSetClockSetsTheDeviceClock() {
        Peripheral th = Peripherals.th100a(TH, "20110042");
        th.clock(LocalDateTime.of(2020, 1, 1, 0, 0));
        ActivityController<ControlActivity> controller = open(th);
        ControlActivity screen = controller.get();

        // Sync first asks for confirmation on a screen started for a result.
        click(screen, R.id.buttonSync);
        // A pause while the prompt is up must not drop the link, unlike the plain pause in the
        // TH100A test. Cancel then leaves the sync flag unwritten.
        controller.pause();
        answer(screen, R.id.btnCancel);
        controller.resume();
        AndroidHost.advance(3000);
        assertEquals(0, th.syncWrites());
        assertTrue("the prompt keeps the link", th.isConnected());

        click(screen, R.id.buttonSync);
        // This time OK is clicked, and exactly one sync write reaches the peripheral.
        answer(screen, R.id.btnOK);
        AndroidHost.advance(3000);
        assertEquals(1, th.syncWrites());

        // For a TH100A, Set Clock writes local time, so the clock must land within two minutes of
        // LocalDateTime.now().
        click(screen, R.id.buttonClock);
        AndroidHost.advance(5000);
        Duration off = Duration.between(LocalDateTime.now(), th.clock()).abs();
        assertTrue(th.clock() + " is the local time", off.toMinutes() < 2);
        // The Clock line then shows the device date in MM/dd/yy form.
        assertTrue(text(screen, R.id.textClock).startsWith("Clock " + String.format("%tm/%<td/%<ty", th.clock())));
    }

    @Test
    public void setClockSetsAJpl100ClockInUtc() {
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017");
        jpl.clock(LocalDateTime.of(2020, 1, 1, 0, 0));
        ControlActivity screen = open(jpl).get();
        click(screen, R.id.buttonClock);
        AndroidHost.advance(5000);
        // A JPL100 clock is compared with UTC instead. In UTC+05:30, local time would be 330
        // minutes off and fail.
        Duration off = Duration.between(LocalDateTime.now(ZoneOffset.UTC), jpl.clock()).abs();
        assertTrue(jpl.clock() + " is UTC", off.toMinutes() < 2);
    }

    @Test
    public void daysPickedInSelectionActivityReachTheDevice() {
        // No days are set at the start, so 2A77 ends up holding only the picks made below.
        Peripheral jpl = Peripherals.jpl100(JPL, "20220017").store("2A77", "00000000000000");
        ControlActivity screen = open(jpl).get();
        click(screen, R.id.buttonEdit);
        click(screen, R.id.textDays);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class, request.intent).setup().get();
        // Idling the main looper lets the list lay out its rows before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView days = selection.findViewById(R.id.listFld);
        // Rows 2 and 5 are Tuesday and Friday, as the Days line below confirms.
        days.getChildAt(2).performClick();
        days.getChildAt(5).performClick();
        click(selection, R.id.btnSelect);
        shadowOf(screen).receiveResult(request.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
        assertEquals("Days: Tuesday, Friday", text(screen, R.id.textDays));

        click(screen, R.id.buttonSet);
        AndroidHost.advance(5000);
        // Their flags land in the third and sixth bytes: 00 00 01 00 00 01 00.
        assertEquals("00000100000100", jpl.hex("2A77"));
    }
}
