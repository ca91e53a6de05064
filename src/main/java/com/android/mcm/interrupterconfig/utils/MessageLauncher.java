package com.android.mcm.interrupterconfig.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.mcm.interrupterconfig.MessageActivity;

/**
 * Utility class for launching a MessageActivity
 */
public class MessageLauncher {
	/**
	 * Called to display a message for user awareness and get a result back.
	 */
	public static void showMessageForResult(final Context context,
			final Activity activity,final String message,
			final String posText, final String negText,
			final boolean showCancel, final int reqCode) {
		// context resolves the target class and activity starts it. reqCode is returned to that
		// activity's onActivityResult.
		try {
			final Intent startMsgIntent = new Intent(context,
					MessageActivity.class);
			startMsgIntent.putExtra("PosText", posText);
			startMsgIntent.putExtra("NegText", negText);
			startMsgIntent.putExtra("Message", message);
			startMsgIntent.putExtra("ShowCancel", showCancel);
			// If the start throws, the exception is swallowed and no result ever arrives for
			// reqCode.
			activity.startActivityForResult(startMsgIntent, reqCode);

		} catch (final Exception e) {
			// Launch failures are ignored.
		}
	}

	/**
	 * Called to display a simple message for user awareness
	 */
	public static void showMessage(final Context context,
			final Activity activity, final String message) {
		try {
			final Intent startMsgIntent = new Intent(context,
					MessageActivity.class);
			// Only the message is sent. PosText and NegText are absent, and no result is
			// delivered.
			startMsgIntent.putExtra("Message", message);
			startMsgIntent.putExtra("ShowCancel", false);
			activity.startActivity(startMsgIntent);
		} catch (final Exception e) {
			// Launch failures are ignored.
		}
	}
}
