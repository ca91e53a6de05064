package com.android.mcm.jrapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

	public interface Listener {
		public void onBackPressed();
		public void onTextChanged( CustomEditText editText, CharSequence s, int start, int before, int count );
	}

	Context context = null;
	CustomEditText linkedEditText = null;
	Listener listener = null;

	public CustomEditText( Context context, AttributeSet attrs ) {
		super( context, attrs );
		this.context = context;
		
		// Field initializers run before this body, so textWatcher is already set here.
		addTextChangedListener( textWatcher );
	}

	/**
	 * Sets a callback that is sent information when backpressed is called on the View
	 * @param listener
	 */
	void setCallbacks( CustomEditText linkedEditText, Listener listener ) {
		this.linkedEditText = linkedEditText;
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event ) {
		boolean handled = false;

		// Back is consumed before the input method sees it, even with no listener, and the
		// listener hears one press, on its key-down; other keys return false.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( listener != null && event.getAction() == KeyEvent.ACTION_DOWN )
				listener.onBackPressed();
			handled = true;
		}

		return handled;
	}

	protected int getBackgroundColor() {
		Drawable background = getBackground();
		// Any background other than a ColorDrawable, or none, reads as transparent.
		if ( background instanceof ColorDrawable )
			return ( (ColorDrawable)background ).getColor();

		return Color.TRANSPARENT;
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count ) {
			// Changes before setCallbacks are dropped; the listener receives linkedEditText, not
			// this field.
			if ( listener != null )
				listener.onTextChanged( linkedEditText, s, start, before, count );
		}

		@Override
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

		@Override
		public void afterTextChanged( Editable s ) {}
	};
}
