/*
 * Robolectric tests of the device list that MainActivity fills while scanning, with Peripherals
 * putting advertisers in range and a SharedPrefsDeviceStore read directly to see which serials
 * were saved. A serial comes either from the store or from one GATT connection that reads it, and
 * connections counts the GATT objects made for an address. Time passes only inside advanceUntil
 * and AndroidHost.advance, so scan, connect and timeout steps happen only there. The store field
 * is built on the test application, and the tests expect it to see what the activity saved.
 */
package com.android.mcm.interrupterconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.mcm.com.jrapp.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import com.android.mcm.interrupterconfig.ble.SharedPrefsDeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidHost;
import standin.Peripheral;
import standin.Peripherals;

/** I2: the scan list of MainActivity, with the device stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public class ScanListTest {
    /**
     * Two fixed addresses let each row and stored serial be matched to its device.
     */
    private static final String TH_ADDRESS = "00:80:25:10:00:01";
    private static final String JPL_ADDRESS = "00:80:25:20:00:02";

    private final SharedPrefsDeviceStore store = new SharedPrefsDeviceStore(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        AndroidHost.prepare();
    }

    @Test
    public void startListsDevicesBySerialReadOnceOverOneConnection() {
        Peripheral th = Peripherals.th100a(TH_ADDRESS, "20110042");
        Peripheral jpl = Peripherals.jpl100(JPL_ADDRESS, "10220017");
        // A device under another name; the test expects it never to be connected or listed.
        Peripheral other = Peripherals.add("HR-STRAP", "00:80:25:30:00:03", "30330033");

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = first.get().findViewById(R.id.listDevices);
        // Two rows are expected because the HR-STRAP device is left out.
        advanceUntil(() -> list.getAdapter().getItemCount() == 2);

        // Rows are ordered by serial rather than by sighting: 10220017 comes before 20110042, as
        // does 10110042 before 20220017 in the next test.
        assertRow(list, 0, R.drawable.jpl_logo, "10220017", JPL_ADDRESS);
        assertRow(list, 1, R.drawable.th100logo, "20110042", TH_ADDRESS);
        assertEquals("20110042", store.getValue(TH_ADDRESS));
        assertEquals("10220017", store.getValue(JPL_ADDRESS));
        // One connection per listed device shows the serial was read once, and isConnected being
        // false shows the link was closed afterward.
        assertEquals(1, connections(th));
        assertEquals(1, connections(jpl));
        assertEquals(0, connections(other));
        assertFalse(th.isConnected() || jpl.isConnected());

        first.pause().stop().destroy();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh activity gets 9 s to rebuild its list; the connection counts stay at 1, so the
        // serials came from the store, not from new reads.
        AndroidHost.advance(9000);

        RecyclerView again = second.get().findViewById(R.id.listDevices);
        assertEquals(2, again.getAdapter().getItemCount());
        assertRow(again, 0, R.drawable.jpl_logo, "10220017", JPL_ADDRESS);
        assertRow(again, 1, R.drawable.th100logo, "20110042", TH_ADDRESS);
        assertEquals(1, connections(th));
        assertEquals(1, connections(jpl));
    }

    @Test
    public void deviceThatStopsAdvertisingLeavesTheListAbout15sLater() {
        // With TH's serial already stored it is listed without connecting, which is why its
        // connection count stays 0.
        store.storeValue(TH_ADDRESS, "10110042");
        Peripheral th = Peripherals.th100a(TH_ADDRESS, "10110042");
        Peripheral jpl = Peripherals.jpl100(JPL_ADDRESS, "20220017");
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.listDevices);
        advanceUntil(() -> list.getAdapter().getItemCount() == 2);
        assertRow(list, 0, R.drawable.th100logo, "10110042", TH_ADDRESS);
        assertRow(list, 1, R.drawable.jpl_logo, "20220017", JPL_ADDRESS);
        assertEquals(0, connections(th));

        th.stopAdvertising();
        // At 13 s after advertising stops TH is still listed and at 17 s it is gone, so removal
        // falls between them, about 15 s.
        AndroidHost.advance(13000);
        assertEquals(2, list.getAdapter().getItemCount());
        AndroidHost.advance(4000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(list, 0, R.drawable.jpl_logo, "20220017", JPL_ADDRESS);
    }

    @Test
    public void failedSerialReadLeavesTheAddressUnknownSoALaterSightingTriesAgain() {
        // failReads makes the serial read fail, and the status text is expected to report a
        // timeout.
        Peripheral th = Peripherals.th100a(TH_ADDRESS, "20110042").failReads(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listDevices);
        TextView status = activity.findViewById(R.id.textStatus);
        advanceUntil(() -> status.getText().toString().startsWith("Connection timed out"));
        assertEquals(1, connections(th));
        // The failed address is left unknown, so when reads work again the next sighting connects
        // a second time.
        assertFalse(store.isKnown(TH_ADDRESS));
        assertEquals(0, list.getAdapter().getItemCount());

        th.failReads(false);
        advanceUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(2, connections(th));
        assertTrue(store.isKnown(TH_ADDRESS));
    }

    /** Lets time pass until the condition holds, for at most 40 s. */
    private static void advanceUntil(BooleanSupplier condition) {
        // At most 400 steps of 100 ms, 40 s in all; the loop stops as soon as the condition holds,
        // and the final assert fails the test if it never did.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            AndroidHost.advance(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int connections(Peripheral device) {
        // Each GATT connection to the address adds one object to the remote device's shadow, so
        // the size counts connection attempts.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address()))
                .getBluetoothGatts().size();
    }

    private static void assertRow(RecyclerView list, int position, int icon, String serial, String address) {
        // findViewByPosition only finds rows that are laid out, so the positions checked must be
        // on screen.
        View row = list.getLayoutManager().findViewByPosition(position);
        ImageView image = row.findViewById(R.id.image_device);
        // getCreatedFromResId gives the drawable resource behind the icon, which tells the device
        // types apart.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(serial, ((TextView) row.findViewById(R.id.text_serial_num)).getText().toString());
        assertEquals(address, ((TextView) row.findViewById(R.id.text_mac_address)).getText().toString());
    }
}
