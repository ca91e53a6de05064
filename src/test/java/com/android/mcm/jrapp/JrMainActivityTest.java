/*
 * Runs JrMainActivity under Robolectric against Peripheral objects made by Peripherals.th100a, and
 * checks the activity's main jobs: start-up checks and scanning, connecting and reading, the
 * device chooser, edit mode, writing, sync, exit, pause and resume, and the progress overlay. Each
 * test calls AndroidHost.prepare or prepareBluetooth before start(), so the services can be bound
 * when the activity binds them. Most waits go through waitFor, which moves the main looper forward
 * until a condition holds. The message and selection screens that the activity starts for a result
 * are built by hand, and their results are handed back through receiveResult. JrMainActivity keeps
 * static fields, so those are zeroed before each test and again before teardown.
 */
package com.android.mcm.jrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.mcm.com.jrapp.R;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mcm.interrupterconfig.MessageActivity;
import com.android.mcm.jrapp.ble.BluetoothLeService;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.AndroidHost;
import standin.Peripheral;
import standin.Peripherals;

/** J1-J7 and J11: JrMainActivity started by an explicit intent, against TH100A stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JrMainActivityTest {

    /**
     * Set only by start(). It stays null when no activity was built, and leaveScreen uses that to
     * skip teardown.
     */
    private ActivityController<JrMainActivity> controller;
    private JrMainActivity screen;

    /**
     * The five fields are static, so values left by one test would carry into the next. The tests
     * treat zero as idle: waitUntilRead waits for both type fields to return to zero.
     */
    @Before
    public void resetSharedState() {
        JrMainActivity.dialogMessageType = 0;
        JrMainActivity.selectionPending = 0;
        JrMainActivity.progressVisible = 0;
        JrMainActivity.deviceReadType = 0;
        JrMainActivity.deviceWriteType = 0;
    }

    @After
    public void leaveScreen() {
        // Leaving the screen with nothing pending shuts its BLE down and stops its clock
        if (controller != null) {
            // Cleared again before pause, stop and destroy, so a test that ends in the middle of a
            // read or write still leaves with nothing pending.
            resetSharedState();
            controller.pause().stop().destroy();
        }
    }

    private JrMainActivity start() {
        // setup() runs create, start, postCreate, resume and visible. The activity is therefore
        // resumed, and has done its start-up work, before start() returns.
        controller = Robolectric.buildActivity(JrMainActivity.class).setup();
        screen = controller.get();
        return screen;
    }

    /** Lets time pass until the condition holds (at most 30 s). */
    private static void waitFor(BooleanSupplier condition) {
        // 300 steps of 100 ms give the 30 s cap. The condition is checked before each step, so a
        // condition that already holds costs no time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            AndroidHost.advance(100);
        }
        // The check is repeated after the loop, so a timeout fails with this message instead of
        // returning quietly.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private String text(int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Connected, every value read and the overlay gone. */
    private void waitUntilRead(String title) {
        // Waits for all four conditions, not only the title, so the field reads that follow cannot
        // overlap a read or write still in progress.
        waitFor(() -> text(R.id.textTitle).equals(title) && overlay() == null
                && JrMainActivity.deviceReadType == 0 && JrMainActivity.deviceWriteType == 0);
    }

    /** The progress overlay's window, or null while it is hidden. */
    static View overlay() {
        // The overlay is searched for in every window the window manager holds, not in the
        // activity's view tree. It is recognised by its wait-text child. A view that is no longer
        // attached does not count as shown.
        Context app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.progress_overlay_wait_text) != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private static boolean inFront(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // A ViewGroup draws its last child on top. So among overlapping images, such as the
        // night-latch on and off images, the last one is the one showing. The cast assumes that
        // the parent is a ViewGroup.
        return parent.getChildAt(parent.getChildCount() - 1) == view;
    }

    /** Answers the message screen the activity started for a result, by tapping OK or Cancel. */
    private static String answerMessage(Activity caller, boolean ok) {
        // getNextStartedActivityForResult consumes the recorded start, so each call answers the
        // next pending request. If nothing was started it returns null, and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(MessageActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric does not launch the started screen by itself. So the screen is built from
        // the same intent and its button is clicked. receiveResult then matches the original
        // intent's request code and passes the result to the caller's onActivityResult.
        Activity message = Robolectric.buildActivity(MessageActivity.class, started.intent).setup().get();
        String shown = ((TextView) message.findViewById(R.id.textMessage)).getText().toString();
        message.findViewById(ok ? R.id.btnOK : R.id.btnCancel).performClick();
        shadowOf(caller).receiveResult(started.intent, shadowOf(message).getResultCode(),
                shadowOf(message).getResultIntent());
        return shown;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A real down and up pair, sent through dispatchTouchEvent, also reaches a touch listener
        // on the view, which performClick would bypass. The point (5,5) lies inside the view, and
        // the up event comes 50 ms after the down event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------------------------

    @Test
    public void j1StartChecksPermissionBindsInitialisesAndScans() {
        // prepare grants location first, so the activity gets past its permission check. Compare
        // the next test, which skips the grant.
        AndroidHost.prepare();
        start();
        Application app = RuntimeEnvironment.getApplication();

        // No peripheral exists in this test, so scanning never ends and the overlay stays up with
        // its scanning text.
        waitFor(() -> overlay() != null);
        assertEquals("please wait...Scanning",
                ((TextView) overlay().findViewById(R.id.progress_overlay_wait_text)).getText().toString());
        assertEquals("Scanning...", text(R.id.textStatus));
        // The service was started as well as bound: there is one started service and one bound
        // connection.
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void j1WithoutLocationPermissionAsksAndLeavesTheServiceAlone() {
        // The location permission is left ungranted. The activity shows its permission dialog and
        // neither starts nor binds the service.
        AndroidHost.prepareBluetooth();
        start();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("Location Permission",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void j2FirstScannedDeviceIsConnectedAndRead() throws Exception {
        AndroidHost.prepare();
        // Values are stored per characteristic as hex strings, and each one is checked against its
        // field below. For example, 2A71 "031525" shows as 03/15/25; 2A75 "01e240" is 123456 and
        // 2A76 "000e10" is 3600, each read as three big-endian bytes. 2A70 "01" brings the
        // night-latch-on image to the front. Battery 40 falls in the battery_2q band, whose bounds
        // JrMainRulesTest lists. The device exists before start(), so the first scan finds it.
        Peripheral device = Peripherals.th100a("00:80:25:10:00:01", "20110042")
                .battery(40).store("2A71", "031525").store("2A72", "113025").store("2A73", "0730")
                .store("2A74", "1845").store("2A75", "01e240").store("2A76", "000e10").store("2A70", "01");
        start();

        waitUntilRead("TH100A#20110042");
        assertEquals("03/15/25", text(R.id.editStartDate));
        assertEquals("11/30/25", text(R.id.editStopDate));
        assertEquals("07:30", text(R.id.editStartTime));
        assertEquals("18:45", text(R.id.editStopTime));
        assertEquals("123456", text(R.id.editOnCycle));
        assertEquals("3600", text(R.id.editOffCycle));
        assertEquals("40%", text(R.id.textBattery));
        assertEquals(R.drawable.battery_2q, shadowOf(((ImageView) screen.findViewById(R.id.imageBattery))
                .getDrawable()).getCreatedFromResId());
        assertTrue(inFront(screen.findViewById(R.id.imageNightLatchOn)));
        assertTrue(inFront(screen.findViewById(R.id.imageBleConnect)));

        // The app set the device clock to the phone's time; the screen shows it ticking each second.
        LocalTime shown = LocalTime.parse(text(R.id.textRTC));
        // Allows 2 s either way, because the device clock is set, read back and shown at slightly
        // different moments.
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(device.clock().toLocalTime(), shown)) <= 2);
        assertTrue(Math.abs(ChronoUnit.SECONDS.between(LocalTime.now(), shown)) <= 2);
        // The count of checks only keeps a stopped clock from holding the test forever.
        for (int i = 0; i < 6000 && ChronoUnit.SECONDS.between(shown, LocalTime.parse(text(R.id.textRTC))) < 2; i++) {
            Thread.sleep(50);
            AndroidHost.advance(10);
        }
        assertTrue(ChronoUnit.SECONDS.between(shown, LocalTime.parse(text(R.id.textRTC))) >= 2);
    }

    /** Picks one device in the selection screen the activity started for a result. */
    private static String[] choose(Activity caller, int row) {
        // Handles the selection screen the same way answerMessage handles the message screen.
        // populateItems makes the ListView create its rows, so that getChildAt returns them. The
        // row texts are collected in list order before a row is clicked and Select confirms it.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(com.android.mcm.jrapp.utils.SelectionActivity.class.getName(),
                started.intent.getComponent().getClassName());
        Activity selection = Robolectric.buildActivity(com.android.mcm.jrapp.utils.SelectionActivity.class,
                started.intent).setup().get();
        ListView list = selection.findViewById(R.id.listFld);
        shadowOf(list).populateItems();
        String[] shown = new String[list.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.string)).getText().toString();
        }
        list.getChildAt(row).performClick();
        selection.findViewById(R.id.btnSelect).performClick();
        shadowOf(caller).receiveResult(started.intent, shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
        return shown;
    }

    @Test
    public void j3TitleListsTheDevicesAndConnectsTheChosenOne() {
        // The count is saved before start() and before either peripheral exists. Two devices are
        // then connected and have their clocks set, where j2's single device ends the scan with
        // one.
        BluetoothLeService.saveExpectedDevices(RuntimeEnvironment.getApplication(), 2);
        AndroidHost.prepare();
        Peripheral first = Peripherals.th100a("00:80:25:10:00:01", "20110042");
        Peripheral second = Peripherals.th100a("00:80:25:10:00:02", "20110043");
        start();
        // The screen sets the clock of each scanned device in turn and reads the last one.
        waitUntilRead("TH100A#20110043");

        // Tapping the title opens the device chooser. Row 0 is the first device, and afterwards
        // only that device stays connected.
        screen.findViewById(R.id.textTitle).performClick();
        String[] listed = choose(screen, 0);
        assertEquals("TH100A#20110042", listed[0]);
        assertEquals("TH100A#20110043", listed[1]);
        waitUntilRead("TH100A#20110042");
        assertTrue(first.isConnected());
        assertFalse(second.isConnected());

        // Changing the start date stored on the device makes the re-read visible as 07/04/25.
        // Choosing the current device again asks for confirmation instead of reconnecting straight
        // away.
        first.store("2A71", "070425");
        screen.findViewById(R.id.textTitle).performClick();
        choose(screen, 0);
        assertEquals("\nThis selected device is already current.\nWould you like to re-read data?\n",
                answerMessage(screen, true));
        waitFor(() -> text(R.id.editStartDate).equals("07/04/25"));
        waitUntilRead("TH100A#20110042");
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a CustomEditText.
     */
    private CustomEditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * nightLatch is the hex value stored for 2A70. With "01" the latch-on image is in front, as j5
     * checks; this test uses "00" otherwise.
     */
    private Peripheral startWithOneDevice(String nightLatch) {
        AndroidHost.prepare();
        Peripheral device = Peripherals.th100a("00:80:25:10:00:01", "20110042").store("2A70", nightLatch);
        start();
        waitUntilRead("TH100A#20110042");
        return device;
    }

    @Test
    public void j4EditModeEnablesFieldsMarksTypedOnesAndTogglesTheNightLatch() {
        // lightgray marks an untouched field and lightorange a field typed in edit mode.
        startWithOneDevice("00");
        int gray = screen.getColor(R.color.lightgray);
        int orange = screen.getColor(R.color.lightorange);
        View latchOn = screen.findViewById(R.id.imageNightLatchOn);
        View latchOff = screen.findViewById(R.id.imageNightLatchOff);
        // Outside edit mode, a tap on the latch changes nothing: the off image stays in front and
        // the fields stay disabled.
        latchOff.performClick();
        assertTrue(inFront(latchOff));
        assertFalse(field(R.id.editStartDate).isEnabled());

        // Edit mode enables the fields and hides RelativeLayout04. Inside it, a tap on the latch
        // toggles it to on.
        screen.findViewById(R.id.btnEdit).performClick();
        assertTrue(field(R.id.editStopDate).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.RelativeLayout04).getVisibility());
        field(R.id.editStopDate).setText("1/2/27");
        assertEquals(orange, field(R.id.editStopDate).getBackgroundColor());
        latchOff.performClick();
        assertTrue(inFront(latchOn));

        // Back leaves edit mode; the edited field stays marked until it is written.
        field(R.id.editStopDate).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(field(R.id.editStopDate).isEnabled());
        assertEquals(orange, field(R.id.editStopDate).getBackgroundColor());
        assertEquals(gray, field(R.id.editStartDate).getBackgroundColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.RelativeLayout04).getVisibility());
        // Back in view mode, tapping the latch-on image leaves it in front: the image still cannot
        // be toggled.
        latchOn.performClick();
        assertTrue(inFront(latchOn));

        screen.findViewById(R.id.btnEdit).performClick();
        assertEquals("End Edit Mode", ((TextView) screen.findViewById(R.id.btnEdit)).getText().toString());
        // The Done action on the keyboard also leaves edit mode and restores the button's "Edit"
        // label.
        field(R.id.editOffCycle).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(field(R.id.editOffCycle).isEnabled());
        assertEquals("Edit", ((TextView) screen.findViewById(R.id.btnEdit)).getText().toString());
    }

    @Test
    public void j5SetWritesTheFieldsAndRefusesBadDatesAndTimes() {
        // The latch is stored as on. Set writes it back unchanged as "01".
        Peripheral device = startWithOneDevice("01");
        assertTrue(inFront(screen.findViewById(R.id.imageNightLatchOn)));

        screen.findViewById(R.id.btnEdit).performClick();
        // The values are typed unpadded, and the device then holds them in BCD: 4/1/26 becomes
        // 040126 and 6:05 becomes 0605. The cycles become three big-endian bytes: 90 is 00005a and
        // 45 is 00002d.
        field(R.id.editStartDate).setText("4/1/26");
        field(R.id.editStopDate).setText("10/31/26");
        field(R.id.editStartTime).setText("6:05");
        field(R.id.editStopTime).setText("22:30");
        field(R.id.editOnCycle).setText("90");
        field(R.id.editOffCycle).setText("45");
        screen.findViewById(R.id.btnSet).performClick();
        waitFor(() -> overlay() == null && JrMainActivity.deviceWriteType == 0);
        assertEquals("040126", device.hex("2A71"));
        assertEquals("103126", device.hex("2A72"));
        assertEquals("0605", device.hex("2A73"));
        assertEquals("2230", device.hex("2A74"));
        assertEquals("00005a", device.hex("2A75"));
        assertEquals("00002d", device.hex("2A76"));
        assertEquals("01", device.hex("2A70"));
        // After the write, the field shows the padded form, and its mark goes back to gray.
        assertEquals("04/01/26", field(R.id.editStartDate).getText().toString());
        assertEquals(screen.getColor(R.color.lightgray), field(R.id.editStartDate).getBackgroundColor());

        // Each pair holds a field id and which bad text to type: 0 types the time "13:70" and 1
        // types the date "13/5/25". Set shows the refusal message. The good value is then typed
        // back, so each round has exactly one bad field.
        for (int[] bad : new int[][] {{R.id.editStopTime, 0}, {R.id.editStartDate, 1}}) {
            screen.findViewById(R.id.btnEdit).performClick();
            field(bad[0]).setText(bad[1] == 0 ? "13:70" : "13/5/25");
            screen.findViewById(R.id.btnSet).performClick();
            assertEquals("Invalid format for device property(s)", answerMessage(screen, true));
            field(bad[0]).setText(bad[1] == 0 ? "22:30" : "4/1/26");
        }
        // A second of looper time later, the device still holds the earlier values, so neither
        // refused Set wrote anything.
        AndroidHost.advance(1000);
        assertEquals("040126", device.hex("2A71"));
        assertEquals("2230", device.hex("2A74"));
    }

    @Test
    public void j6SyncAsksAndWritesTheSyncFlagOnlyAfterOk() {
        Peripheral device = startWithOneDevice("00");

        // Cancel on the prompt writes nothing, even after 2 s. OK leads to exactly one write,
        // which leaves 2A91 at "01".
        screen.findViewById(R.id.btnSync).performClick();
        assertEquals("\nSync Hardware\n\nPlease configure hardware and\nselect OK when ready.\n",
                answerMessage(screen, false));
        AndroidHost.advance(2000);
        assertEquals(0, device.syncWrites());

        screen.findViewById(R.id.btnSync).performClick();
        answerMessage(screen, true);
        waitFor(() -> device.syncWrites() == 1);
        assertEquals("01", device.hex("2A91"));
    }

    @Test
    public void j7ExitAsksThenShutsTheServiceDownAndCloses() {
        startWithOneDevice("00");
        Application app = RuntimeEnvironment.getApplication();

        // Cancel keeps the activity running and the service running for at least 4 s. OK finishes
        // the activity, stops BluetoothLeService and unbinds its single connection.
        screen.findViewById(R.id.imageExit).performClick();
        assertEquals("\nAre you sure you want to exit this application?\n", answerMessage(screen, false));
        AndroidHost.advance(4000);
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStoppedService());

        screen.findViewById(R.id.imageExit).performClick();
        answerMessage(screen, true);
        waitFor(() -> screen.isFinishing());
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void leavingTheScreenReleasesTheDeviceAndComingBackReadsItAgain() {
        Peripheral device = startWithOneDevice("00");
        assertTrue(device.isConnected());

        // pause() alone, with no stop, is enough for the device to be disconnected. resume()
        // connects it and reads it in full again.
        controller.pause();
        waitFor(() -> !device.isConnected());
        controller.resume();
        waitFor(() -> device.isConnected());
        waitUntilRead("TH100A#20110042");
    }

    @Test
    public void j11OverlayShowsWhileBusyAndFoldsFromItsHeader() {
        // No peripheral exists at first, so scanning keeps the overlay up, with its expanded panel
        // folded.
        AndroidHost.prepare();
        start();
        waitFor(() -> overlay() != null);
        View overlay = overlay();
        View header = overlay.findViewById(R.id.progress_overlay_header);
        View panel = overlay.findViewById(R.id.progress_overlay_expanded);
        View arrow = overlay.findViewById(R.id.progress_overlay_collapse_image);
        assertEquals(View.GONE, panel.getVisibility());

        // Each tap on the header toggles the panel. The arrow turns to 180 degrees when the panel
        // is open and back to 0 when it is closed.
        tap(header);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(180f, arrow.getRotation(), 0f);
        tap(header);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0f, arrow.getRotation(), 0f);

        // Once a device appears and has been read in full, the overlay window is removed.
        Peripherals.th100a("00:80:25:10:00:01", "20110042");
        waitUntilRead("TH100A#20110042");
        assertNull(overlay());
    }
}
