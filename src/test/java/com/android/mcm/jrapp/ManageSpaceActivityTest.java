/*
 * Checks ManageSpaceActivity's reset of one device. Before each test, two devices are saved in
 * SharedPrefsDeviceStore and two last-scan entries in the "bleServicePrefs" preferences. The tests
 * then check which of them survive Finish. The reset field appears only after six taps on the info
 * text, and the Finish button appears only once Clear data has completed.
 */
package com.android.mcm.jrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.mcm.com.jrapp.R;
import android.view.View;
import android.widget.EditText;

import com.android.mcm.interrupterconfig.ble.SharedPrefsDeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

    private Context context;
    private SharedPrefsDeviceStore store;
    private SharedPreferences scanPrefs;

    @Before
    public void storeTwoDevices() {
        context = RuntimeEnvironment.getApplication();
        store = new SharedPrefsDeviceStore(context);
        store.storeValue("00:11:22:33:44:01", "SN0001");
        store.storeValue("00:11:22:33:44:02", "SN0002");
        scanPrefs = context.getSharedPreferences("bleServicePrefs", Context.MODE_PRIVATE);
        // Each scan entry is stored as model#serial under an indexed key. commit() writes
        // synchronously, so the activity sees the entries at once.
        scanPrefs.edit().putString("LAST_SCAN_DEVICES0", "TH100A#SN0001")
                .putString("LAST_SCAN_DEVICES1", "JPL100#SN0002").commit();
    }

    private static Activity start() {
        return Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
    }

    /** J10: six taps reveal the field; Clear data completes; Finish resets that serial only. */
    @Test
    public void clearDataThenFinishResetsTheTypedSerial() {
        Activity activity = start();
        View info = activity.findViewById(R.id.textInfo);
        EditText resetInfo = activity.findViewById(R.id.editResetInfo);
        // Five taps leave the field invisible; the sixth reveals it.
        for (int tap = 1; tap <= 5; tap++) info.performClick();
        assertEquals(View.INVISIBLE, resetInfo.getVisibility());
        info.performClick();
        assertEquals(View.VISIBLE, resetInfo.getVisibility());

        View finish = activity.findViewById(R.id.btnFinish);
        assertEquals(View.INVISIBLE, finish.getVisibility());
        activity.findViewById(R.id.btnClearData).performClick();
        // The clear step completes only after looper time passes. Then Finish and the completion
        // text show, and the Clear data button is disabled.
        AndroidHost.advance(3000);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textComplete).getVisibility());
        assertFalse(activity.findViewById(R.id.btnClearData).isEnabled());

        // The surrounding spaces are ignored, so this matches SN0001. Only that device's store
        // entry and scan entry are removed; SN0002's entries stay.
        resetInfo.setText(" SN0001 ");
        finish.performClick();
        assertTrue(activity.isFinishing());
        assertFalse(store.isKnown("00:11:22:33:44:01"));
        assertEquals("SN0002", store.getValue("00:11:22:33:44:02"));
        assertEquals(null, scanPrefs.getString("LAST_SCAN_DEVICES0", null));
        assertEquals("JPL100#SN0002", scanPrefs.getString("LAST_SCAN_DEVICES1", null));
    }

    /** A blank field: Finish closes the screen and forgets nothing. */
    @Test
    public void finishWithBlankFieldJustCloses() {
        Activity activity = start();
        ((EditText) activity.findViewById(R.id.editResetInfo)).setText("  ");
        activity.findViewById(R.id.btnFinish).performClick();

        assertTrue(activity.isFinishing());
        assertEquals("SN0001", store.getValue("00:11:22:33:44:01"));
        assertEquals("TH100A#SN0001", scanPrefs.getString("LAST_SCAN_DEVICES0", null));
    }
}
