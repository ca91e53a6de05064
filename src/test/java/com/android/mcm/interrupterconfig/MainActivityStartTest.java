/*
 * Robolectric tests that build MainActivity through its lifecycle and check what the scan screen
 * shows, what it binds or starts, and what its menu launches. Each test prepares AndroidHost
 * before building the activity, because setup runs create, start and resume at once and those
 * steps read that environment. Time moves only through AndroidHost.advance, so the status dots and
 * scan steps happen only inside those calls. The exit test runs askExit twice and feeds each
 * MessageActivity outcome back into the scan screen through receiveResult.
 */
package com.android.mcm.interrupterconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.mcm.com.jrapp.R;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mcm.interrupterconfig.ble.BluetoothLeService;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidHost;

/** I1 (start) and I4 (menu) of the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Runs create, start and resume in one call, so the host must already be prepared when this is
     * called.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTitleLogoAndCyclingScanStatus() {
        AndroidHost.prepare();
        // Keeps the controller rather than only the activity, so the test can later drive pause,
        // stop and destroy itself.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        // The expected title takes the year from the current calendar in the same way, so the test
        // holds in any year.
        assertEquals("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Example Corp.",
                activity.getActionBar().getTitle().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.image_bg_logo)).getDrawable());
        TextView status = activity.findViewById(R.id.textStatus);
        assertEquals("Scanning", status.getText().toString());
        // Each 500 ms step adds one dot, and the fourth step returns to the bare word, so the
        // cycle is four steps long.
        String[] expected = {"Scanning.", "Scanning..", "Scanning...", "Scanning"};
        for (String text : expected) {
            AndroidHost.advance(500);
            assertEquals(text, status.getText().toString());
        }
        // A bound connection shows that start bound the BLE service once the prepared host allowed
        // it.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        // The dots stop with the screen
        screen.pause().stop().destroy();
        // Had the dot timer outlived destroy, a further second would have moved the text by two
        // steps; the unchanged text shows the cycle ended with the screen.
        AndroidHost.advance(1000);
        assertEquals("Scanning", status.getText().toString());
    }

    @Test
    public void missingLocationPermissionAsksAndLeavesBleStopped() {
        // Only prepareBluetooth is called here, not prepare, and the test expects start to stop at
        // the location permission dialog.
        AndroidHost.prepareBluetooth();
        start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Location Permission", shadowOf(dialog).getTitle().toString());
        // With no binding and no started service, BLE stays untouched while the permission
        // question is open.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aboutShowsTheVersionText() {
        AndroidHost.prepare();
        MainActivity activity = start();

        // The menu click goes through the activity's item handling, and the launched intent is
        // then taken from the shadow's queue of started activities.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), shown.getComponent().getClassName());

        // Building MessageActivity from the captured intent checks what the launched screen
        // displays, not only that it was launched.
        Activity message = Robolectric.buildActivity(MessageActivity.class, shown).setup().get();
        assertEquals(AppConstants.versionInfo,
                ((TextView) message.findViewById(R.id.textMessage)).getText().toString());
    }

    @Test
    public void exitAsksThenOkStopsTheServiceAndCancelKeepsRunning() {
        AndroidHost.prepare();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        // First round: cancel is delivered with no data, and resume brings the scan screen back as
        // it would be after the question closes.
        Intent question = askExit(screen);
        shadowOf(activity).receiveResult(question, Activity.RESULT_CANCELED, null);
        screen.resume();
        assertFalse(activity.isFinishing());
        // No stopped service means cancel left the BLE service running.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        question = askExit(screen);
        // Second round presses the real OK button, so the result code and intent come from
        // MessageActivity itself.
        Activity message = Robolectric.buildActivity(MessageActivity.class, question).setup().get();
        message.findViewById(R.id.btnOK).performClick();
        // The result is passed back with the same intent that was asked for, so the scan screen
        // can match it to its request.
        shadowOf(activity).receiveResult(question, shadowOf(message).getResultCode(),
                shadowOf(message).getResultIntent());
        assertTrue(activity.isFinishing());
        // OK must both finish the screen and stop BluetoothLeService; the stopped intent names
        // that class.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(BluetoothLeService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Exit from the menu; the question's screen covers the scan screen. */
    private static Intent askExit(ActivityController<MainActivity> screen) {
        // The question is started for a result, which is why the intent is read from
        // getNextStartedActivityForResult.
        shadowOf(screen.get()).clickMenuItem(R.id.action_exit);
        Intent question = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Pausing here stands for the question screen covering the scan screen; the caller resumes
        // it after a cancel.
        screen.pause();
        assertEquals("Would you like to exit the application?", question.getStringExtra("Message"));
        return question;
    }
}
