/*
 * Shows connection progress in a text view, a progress bar and an optional container, and animates
 * trailing dots on the text. A one-shot TimerTask runs 500 ms after it is scheduled, posts the dot
 * update to the UI thread and then schedules the next task. The lock guards both the text change
 * and the dotTask handoff between the timer and UI threads. setStage swaps the message for four
 * connection phases, show and hide toggle visibility, and release stops the timer; after that,
 * ensureReady builds a new timer when show or hide is called.
 */
package com.android.mcm.interrupterconfig;

import android.app.Activity;
import android.mcm.com.jrapp.R;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectionStatusBar {

    private final String logTag = "Sab";
    /**
     * stage starts at 0, so calling setStage(0) on a new bar leaves the layout's own text in
     * place.
     */
    private int stage = 0;
    private Activity activity;
    private TextView messageView;
    private ProgressBar progressBar;
    private ConstraintLayout container = null;
    private Timer timer;
    private TimerTask dotTask;
    /**
     * Shared by the UI-thread text update, the timer-thread rescheduling and cancelDotAnimation.
     */
    private final Object lock = new Object();
    /**
     * The dot cycle starts at construction, before show is ever called.
     */
    ConnectionStatusBar(Activity context, TextView textView, ProgressBar bar, ConstraintLayout layout) {
        Log.i(logTag, "Initialized");
        messageView = textView;
        progressBar = bar;
        container = layout;
        activity = context;
        timer = new Timer();
        dotTask = null;
        scheduleDotAnimation();
    }

    /**
     * Schedules a single run 500 ms out; a second call while a task is pending does nothing,
     * because dotTask is not null.
     */
    private void scheduleDotAnimation() {
        if (dotTask == null) {
            dotTask = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                // Removes every period from the text and then checks whether the
                                // original ended in exactly three. For example, "Reading..." goes
                                // back to "Reading", and any other text gains one dot, so the text
                                // cycles through zero to three trailing dots.
                                String appendValue = messageView.getText().toString().replace(".", "") + "...";
                                if (messageView.getText().toString().equals(appendValue)) {
                                    messageView.setText(messageView.getText().toString().replace(".", ""));
                                } else {
                                    messageView.append(".");
                                }
                            }}
                    });
                    // Only the current task schedules the next one, so a task that
                    // cancelDotAnimation has cleared or replaced ends the cycle.
                    synchronized (lock) {
                        if (dotTask == this) {
                            dotTask = null;
                            scheduleDotAnimation();
                        }
                    }
                }
            };
            timer.schedule(dotTask, 500);
        }
    }

    public void cancelDotAnimation() {
        synchronized (lock) {
            if (dotTask != null) {
                dotTask.cancel(); // Cancel any ongoing animation
                dotTask = null;
            }
        }
    }

    /**
     * Stops the dots and ends the timer's thread, for when the activity is destroyed.
     */
    public void release() {
        cancelDotAnimation();
        timer.cancel();
        timer = null;
    }

    public void hide() {
        Log.i(logTag, "hideBar");
        if (ensureReady()) {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Recreates the timer after release so that show and hide keep working, but it does not
     * restart the dot cycle. It returns false when either view is missing, which turns show and
     * hide into no-ops.
     */
    public boolean ensureReady() {
        if (timer == null) {
            timer = new Timer();
            dotTask = null;
        }
        return messageView != null && progressBar != null;
    }

    /**
     * Values outside 0 to 3 are ignored, and repeating the current stage skips the setText call.
     */
    public void setStage(int value) {
        switch (value) {
            case 0:
                if  (stage != 0) {
                    messageView.setText(R.string.connecting);
                    stage = 0;
                }
                break;
            case 1:
                if (stage != 1) {
                    messageView.setText(R.string.discovering);
                    stage = 1;
                }
                break;
            case 2:
                if (stage != 2) {
                    messageView.setText(R.string.reading);
                    stage = 2;
                }
                break;
            case 3:
                if (stage != 3) {
                    messageView.setText(R.string.disconnecting);
                    stage = 3;
                }
                break;
        }
    }

    public void show() {
        Log.i(logTag, "showBar");
        if (ensureReady()) {
            // hide runs first, so every view passes through GONE before it becomes VISIBLE again.
            hide();
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
