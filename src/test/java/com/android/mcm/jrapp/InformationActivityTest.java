package com.android.mcm.jrapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.mcm.com.jrapp.R;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    /**
     * Setup runs create, start and resume, so the rows are filled by the time the test reads them.
     */
    private static Activity start(Intent intent) {
        return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** J9: the extras it is given, each in its row; the copyright over two lines. */
    @Test
    public void showsTheExtrasItIsGiven() {
        // Each key is an extra the screen reads; a misspelt key would show that row's placeholder
        // instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class)
                .putExtra("Product", "TH100A").putExtra("SerialNumber", "SN0042")
                .putExtra("Version", "2.7.3").putExtra("SupportDate", "12/31/25")
                .putExtra("DaysRemaining", "30").putExtra("PurchaseID", "P-17")
                .putExtra("Copyright", "(c) 2025\nAll rights reserved");
        Activity activity = start(intent);

        assertEquals("TH100A", text(activity, R.id.textProduct));
        assertEquals("SN0042", text(activity, R.id.textSerialNumber));
        assertEquals("2.7.3", text(activity, R.id.textVersion));
        assertEquals("12/31/25", text(activity, R.id.textSupportDate));
        assertEquals("30", text(activity, R.id.textDaysRemaining));
        assertEquals("P-17", text(activity, R.id.textPurchaseID));
        // The purchase label is shown only when a purchase ID is given.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textPurchaseIDTxt).getVisibility());
        assertEquals("(c) 2025", text(activity, R.id.textCopyright1));
        assertEquals("All rights reserved", text(activity, R.id.textCopyright2));

        activity.findViewById(R.id.btnOK).performClick();
        // OK only finishes the screen.
        assertEquals(true, activity.isFinishing());
    }

    /** Without extras: placeholders, the purchase row hidden, the default copyright line. */
    @Test
    public void showsPlaceholdersWithoutExtras() {
        Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class));

        // Each of these five rows falls back to three dots when its extra is missing.
        for (int id : new int[] {R.id.textProduct, R.id.textSerialNumber, R.id.textVersion,
                R.id.textSupportDate, R.id.textDaysRemaining}) {
            assertEquals("...", text(activity, id));
        }
        // Both the purchase label and its value are hidden when no purchase ID is given.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textPurchaseIDTxt).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textPurchaseID).getVisibility());
        assertEquals("Copyright", text(activity, R.id.textCopyright1));
        assertEquals("", text(activity, R.id.textCopyright2));
    }
}
