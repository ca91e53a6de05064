/*
 * Robolectric tests of BluetoothLeActivity, the jrapp screen that holds scan settings, runs a scan
 * and lists the devices found. start builds the screen and lets 300 ms pass so its startup work
 * settles before a test acts. A row reads name#address until the device's serial is read, then
 * name#serial, and a tapped device's row is highlighted once connected. Settings entered on one
 * screen are saved by OK and read back by the next one and by BluetoothLeService's static getters.
 */
package com.android.mcm.jrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.mcm.com.jrapp.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mcm.jrapp.ble.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;
import standin.Peripheral;
import standin.Peripherals;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeActivityTest {

    /**
     * Row backgrounds as ARGB colours: NORMAL for every other row, HIGHLIGHT for the connected
     * device.
     */
    private static final int NORMAL = 0xFFD3D3D3;
    private static final int HIGHLIGHT = 0xFFB0C4DE;

    @Before
    public void host() {
        AndroidHost.prepare();
    }

    private static ActivityController<BluetoothLeActivity> start() {
        ActivityController<BluetoothLeActivity> controller = Robolectric.buildActivity(BluetoothLeActivity.class).setup();
        // 300 ms lets the screen's startup work finish before the test reads or types into it.
        AndroidHost.advance(300);
        return controller;
    }

    private static BluetoothLeActivity open() {
        return start().get();
    }

    private static void type(BluetoothLeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(BluetoothLeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    /** Lets time pass until every listed device shows its serial number (or 20 s). */
    private static void advanceUntilSerials(ListView list, int count) {
        // A row still showing an address contains a colon, so this waits while rows are missing or
        // any row lacks its serial, for at most 80 steps of 250 ms, 20 s; callers assert
        // afterward.
        for (int t = 0; t < 80 && (list.getCount() < count || rows(list).toString().contains(":")); t++) {
            AndroidHost.advance(250);
        }
    }

    private static int colour(View row) {
        // The cast assumes every row has a plain colour background, as these tests expect.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** J8: settings brought into range and kept; Go lists the devices, then their serials; a tap connects. */
    @Test
    public void settingsScanAndConnect() {
        Peripheral th = Peripherals.th100a("00:11:22:33:44:01", "20110001");
        Peripheral jpl = Peripherals.jpl100("00:11:22:33:44:02", "20110002");
        ActivityController<BluetoothLeActivity> controller = start();
        BluetoothLeActivity first = controller.get();
        // Both values are out of range; the test expects 45 to be saved as 10 and 0 as 1.
        type(first, R.id.editScanTimeout, "45");
        type(first, R.id.editScanDevices, "0");
        // The box is clicked once before OK, and the next screen is expected to show it unchecked.
        first.findViewById(R.id.checkConnectLast).performClick();
        first.findViewById(R.id.imageOK).performClick();
        assertTrue(first.isFinishing());
        controller.pause().stop().destroy();
        // The getters read the saved values from a Context after the first screen is gone.
        assertEquals(10, BluetoothLeService.getScanTimeout(first));
        assertEquals(1, BluetoothLeService.getExpectedDevices(first));

        BluetoothLeActivity screen = open();
        assertEquals("10", text(screen, R.id.editScanTimeout));
        assertEquals("1", text(screen, R.id.editScanDevices));
        assertFalse(((CheckBox) screen.findViewById(R.id.checkConnectLast)).isChecked());

        ListView list = screen.findViewById(android.R.id.list);
        // A 2 s scan; 1500 ms after Go the rows list both devices by name and address.
        type(screen, R.id.editScanTimeout, "2");
        screen.findViewById(R.id.imageGo).performClick();
        AndroidHost.advance(1500);
        assertEquals(Arrays.asList("TH100A#" + th.address(), "JPL100#" + jpl.address()), rows(list));
        advanceUntilSerials(list, 2);
        // Once the serials are read, each row's address is replaced by its serial.
        assertEquals(Arrays.asList("TH100A#20110001", "JPL100#20110002"), rows(list));

        // Tapping row 0 connects its device, and after 2 s only that row is highlighted.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AndroidHost.advance(2000);
        assertEquals(HIGHLIGHT, colour(list.getChildAt(0)));
        assertEquals(NORMAL, colour(list.getChildAt(1)));
    }

    /** Unlisted devices are allowed as the service gives it, so the scan lists a device of any name. */
    @Test
    public void scanListsADeviceOfAnotherName() {
        // The only device in range has a name outside the usual types, yet it is listed.
        Peripheral other = Peripherals.add("HR-STRAP", "00:11:22:33:44:03", "30330033");
        BluetoothLeActivity screen = open();
        type(screen, R.id.editScanTimeout, "2");
        screen.findViewById(R.id.imageGo).performClick();
        AndroidHost.advance(1500);
        assertEquals(Arrays.asList("HR-STRAP#" + other.address()), rows(screen.findViewById(android.R.id.list)));
    }

    /** Stop ends a scan that would run on, and no connection follows. */
    @Test
    public void stopEndsTheScan() {
        Peripheral th = Peripherals.th100a("00:11:22:33:44:01", "20110001");
        BluetoothLeActivity screen = open();
        // A 30 s timeout and ten expected devices keep the scan running, so only Stop can end it.
        type(screen, R.id.editScanTimeout, "30");
        type(screen, R.id.editScanDevices, "10");
        screen.findViewById(R.id.imageGo).performClick();
        AndroidHost.advance(300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageStop).getVisibility());

        screen.findViewById(R.id.imageStop).performClick();
        AndroidHost.advance(3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageGo).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imageStop).getVisibility());
        // No active scans on the LE scanner's shadow shows Stop really ended the scan, and the
        // device was never connected.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(th.isConnected());
    }

    /** A scan that lists a device and starts no connection puts its progress away. */
    @Test
    public void scanThatConnectsNothingHidesItsProgress() {
        Peripherals.th100a("00:11:22:33:44:01", "20110001");
        BluetoothLeActivity screen = open();
        // Ten expected devices means the one found never completes the count, and the progress
        // overlay is expected to go anyway.
        type(screen, R.id.editScanDevices, "10");
        screen.findViewById(R.id.imageGo).performClick();
        AndroidHost.advance(300);
        // The overlay is shown while the scan runs and must be gone 1500 ms later, once a row is
        // listed.
        assertNotNull(JrMainActivityTest.overlay());
        AndroidHost.advance(1500);
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getCount());
        assertNull(JrMainActivityTest.overlay());
    }

    /** On a scrolled list each visible row takes the colour of the device it shows. */
    @Test
    public void rowColoursFollowTheScrolledRows() {
        // Six devices make the list longer than the screen, so it can be scrolled.
        for (int d = 1; d <= 6; d++) Peripherals.th100a("00:11:22:33:44:0" + d, "2011000" + d);
        BluetoothLeActivity screen = open();
        type(screen, R.id.editScanDevices, "6");
        screen.findViewById(R.id.imageGo).performClick();
        ListView list = screen.findViewById(android.R.id.list);
        advanceUntilSerials(list, 6);
        assertEquals(6, list.getCount());
        // Selecting the last item scrolls the list, so the first visible position is no longer 0.
        list.setSelection(5);
        AndroidHost.advance(200);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);

        // Child index 1 is adapter position first + 1; only child 1 being highlighted shows the
        // colour follows the device shown, not the child's index.
        list.performItemClick(list.getChildAt(1), first + 1, 0);
        AndroidHost.advance(2000);
        for (int n = 0; n < list.getChildCount(); n++) {
            assertEquals(n == 1 ? HIGHLIGHT : NORMAL, colour(list.getChildAt(n)));
        }
    }
}
