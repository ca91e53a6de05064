/*
 * Shows a floating view over other app content through the WindowManager and lets the user drag it
 * around the screen. The constructor gets the WindowManager, builds the window parameters and
 * calls the subclass's createView. If createView returns true, it puts a DragListener on rootView,
 * so createView must set rootView first. show and hide add and remove that root view.
 * ToggleClickListener adds tap handling: a short tap switches between an expanded and a collapsed
 * state through applyState, which turns the arrow and shows or hides the panel.
 */
package com.android.mcm.jrapp.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * View displayed as an overlay on the phone's screen.
 *
 * The root view is added to the WindowManager together with its LayoutParams
 * to render it on the screen.
 *
 */
public abstract class BaseOverlayView extends View {
    protected Context context = null;

    /**
     * Stays null when the constructor gets a null context, as does layoutParams below.
     */
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    protected View headerView = null;
    protected String label = "";
    protected View panel = null;
    protected ImageView arrowIcon = null;
    protected View rootView = null;
    protected boolean attached = false;
    /**
     * Current expand state, read by ToggleClickListener to pick the opposite state on each tap.
     */
    private boolean expanded = false;
    private boolean arrowEnabled = true;

    public BaseOverlayView(Context context) {
        super(context);
        this.context = context;

        if(this.context != null) {
            windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
            // WRAP_CONTENT sizes the window to its content, and FLAG_NOT_FOCUSABLE keeps key input
            // going to the windows behind the overlay.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            // With centred gravity, the x and y offsets that DragListener writes are measured from
            // the screen centre.
            layoutParams.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
            if(createView()) {
                rootView.setOnTouchListener(new DragListener());
            }
        }
        else {
            Log.e("BaseOverlayView", "ERROR context is null creating overlay");
        }
    }

    public void show() {
        try {
            if(!attached) {
                // The flag is set after addView, so an add that throws leaves it false and a
                // later show() tries again.
                windowManager.addView(rootView, layoutParams);
                attached = true;
            }
        }
        catch(Exception exp) {
            Log.e("BaseOverlayView", "EXCEPTION showing overlay", exp);
        }
    }

    public void hide() {
        try {
            // Checks the view's real window attachment rather than the attached flag, so a view
            // that is not on screen is not removed.
            if(rootView.isAttachedToWindow()) {
                attached = false;
                windowManager.removeView(rootView);
            }
        }
        catch(Exception exp) {
            Log.e("BaseOverlayView", "EXCEPTION removing overlay", exp);
        }
    }

    protected void applyState(ExpandState state) {
        // While arrowEnabled is false or arrowIcon is null, this does nothing and expanded keeps
        // its old value.
        if(arrowEnabled) {
            if (arrowIcon != null) {
                if (state == ExpandState.EXPAND) {
                    arrowIcon.setRotation(180);
                    panel.setVisibility(View.VISIBLE);
                    expanded = true;
                } else {
                    arrowIcon.setRotation(0);
                    panel.setVisibility(View.GONE);
                    expanded = false;
                }
            }
        }
    }

    public void showArrow() {
        if(arrowIcon != null) {
            arrowIcon.setVisibility(View.VISIBLE);
        }
        // Turns state changes back on for applyState.
        arrowEnabled = true;
    }

    public abstract boolean createView();

    /**
     * On ACTION_DOWN it records the window offset and the raw screen touch point; on each
     * ACTION_MOVE the new offset is the start plus the finger's travel. For example, a start x of
     * 40, touch-down at raw 100 and a move to raw 130 give x = 70. Raw coordinates are used
     * because the view moves with the window, so view-relative coordinates would shift under the
     * finger.
     */
    public class DragListener implements View.OnTouchListener {
        protected int startX;
        protected int startY;
        protected float touchX;
        protected float touchY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean swallow = true;

            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    layoutParams.x = startX + (int)(event.getRawX() - touchX);
                    layoutParams.y = startY + (int)(event.getRawY() - touchY);
                    try {
                        windowManager.updateViewLayout(rootView, layoutParams);
                    }
                    catch(Exception exp) {
                        Log.e("BaseOverlayView", "EXCEPTION moving overlay", exp);
                    }
                    break;
                default:
                    // Returning false for other events, ACTION_UP included, lets
                    // ToggleClickListener handle the release itself.
                    swallow = false;
                    break;
            }
            return swallow;
        }
    }

    public class ToggleClickListener extends DragListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean swallow = super.onTouch(view, event);

            if(!swallow) {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // Travel is measured from the touch-down point saved by DragListener; for
                        // example, dx 4 and dy -3 count as a tap, while dx 12 counts as a drag.
                        int dx = (int)(event.getRawX() - touchX);
                        int dy = (int)(event.getRawY() - touchY);

                        // a release close to the touch-down point counts as a tap
                        if((Math.abs(dx) < 10) && (Math.abs(dy) < 10)) {
                            applyState((expanded ? ExpandState.COLLAPSE : ExpandState.EXPAND));
                            swallow = true;
                        }
                        break;
                }

            }

            return swallow;
        }
    }

    protected enum ExpandState {
        EXPAND,
        COLLAPSE
    };
}
