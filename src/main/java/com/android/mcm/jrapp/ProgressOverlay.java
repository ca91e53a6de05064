/*
 * Floating overlay that shows a "please wait" message and a wait indicator. createView builds the
 * view tree and must run before showProgress, which sets the text, shows the arrow and the
 * overlay, then shows the indicator. hideProgress hides the overlay and the indicator.
 */
package com.android.mcm.jrapp;

import android.content.Context;
import android.mcm.com.jrapp.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mcm.jrapp.utils.BaseOverlayView;

public class ProgressOverlay extends BaseOverlayView {
	/**
	 * Assigned in createView. It is null before then, and both indicator methods check for that.
	 */
	private RelativeLayout waitLayout;

	public ProgressOverlay(Context context) {
		super(context);
	}

	@Override
	public boolean createView() {
		rootView = LayoutInflater.from(context).inflate(
				R.layout.progress_overlay, null, false);
		headerView = rootView.findViewById(R.id.progress_overlay_header);
		panel = rootView.findViewById(R.id.progress_overlay_expanded);
		arrowIcon = ((ImageView) rootView
				.findViewById(R.id.progress_overlay_collapse_image));
		waitLayout = (RelativeLayout) rootView
				.findViewById(R.id.progress_overlay_wait);
		// Touches on the whole overlay drag it, while touches on the header toggle between
		// expanded and collapsed. The overlay starts collapsed.
		setOnTouchListener(new BaseOverlayView.DragListener());
		headerView.setOnTouchListener(new BaseOverlayView.ToggleClickListener());
		applyState(BaseOverlayView.ExpandState.COLLAPSE);
		return true;
	}

	/**
	 * Needs rootView from createView. A message of "Foo" reads "please wait...Foo".
	 */
	protected void showProgress(String message) {
		Log.d("ProgressOverlay", "showProgressOverlay...text=" + message);

		// Set wait text
		String text = message != null ? "please wait..." + message
				: "please wait...";
		((TextView) rootView.findViewById(R.id.progress_overlay_wait_text))
				.setText(text);

		showArrow();
		show();
		showWaitIndicator();
	}

	/**
	 * hideWaitIndicator does nothing while waitLayout is null, so calling this before createView
	 * cannot fail there.
	 */
	protected void hideProgress() {
		Log.d("ProgressOverlay", "hideProgressOverlay...");

		hide();
		hideWaitIndicator();
	}

	// show the waiting indicator
	private void showWaitIndicator() {
		// waitLayout stays null until createView has run.
		if (waitLayout != null)
			waitLayout.setVisibility(View.VISIBLE);
	}

	private void hideWaitIndicator() {
		if (waitLayout != null)
			waitLayout.setVisibility(View.GONE);
	}

}
