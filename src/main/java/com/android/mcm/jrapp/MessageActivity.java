/*
 * Builds a dialog-style screen entirely from intent extras: an optional title and pass/fail icon,
 * the message, the button labels, whether Cancel shows, and the text and background colours. OK
 * returns RESULT_OK with a boolean "Action" extra of true, and Cancel closes without setting a
 * result. Unset extras fall back to the field defaults: no image, black text on white, and Cancel
 * shown.
 */
package com.android.mcm.jrapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageActivity extends Activity {

	/**
	 * Values for the "Image" extra. onCreate compares against IMAGE_NONE and IMAGE_PASS only.
	 */
	public static int
		IMAGE_NONE = 0,
		IMAGE_PASS = 1,
		IMAGE_FAIL = 2;

	private LinearLayout
		buttonRow = null,
		textRow = null,
		titleRow = null;
	private Button
		okButton = null,
		cancelButton = null;
	private TextView
		messageText = null,
		titleText = null;
	private ImageView imageTitle = null;
	private View separatorView = null;

	private String
		title = null,
		message = null;
	private String
		posText = null,
		negText = null;
	private int
		messageColor = Color.BLACK,
		backgroundColor = Color.WHITE;
	private int	image = IMAGE_NONE;
	private boolean	showCancel = true;

	private OnClickListener okListener = new OnClickListener() {

		@Override
		public void onClick( View v ) {
			Intent intent = new Intent();
			intent.putExtra( "Action", true );
			setResult( RESULT_OK, intent );
			finish();
		}
	};
	/**
	 * With no setResult call, a caller waiting for a result receives RESULT_CANCELED and no data.
	 */
	private OnClickListener cancelListener = new OnClickListener() {

		@Override
		public void onClick( View v ) {
			finish();
		}
	};

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.message );

        // Read intent extras
        Intent intent = getIntent();
        posText = intent.getStringExtra( "PosText" );
        negText = intent.getStringExtra( "NegText" );
        title = intent.getStringExtra( "Title" );
        message = intent.getStringExtra( "Message" );
    	image = intent.getIntExtra( "Image", IMAGE_NONE );
        messageColor = intent.getIntExtra( "MessageColor", Color.BLACK );
        backgroundColor = intent.getIntExtra( "BackgroundColor", Color.WHITE );
        showCancel = intent.getBooleanExtra( "ShowCancel", true );

        separatorView = findViewById( R.id.viewSeparator );

        titleRow = (LinearLayout)findViewById( R.id.titleRow );
        textRow = (LinearLayout)findViewById( R.id.textRow );
        buttonRow = (LinearLayout)findViewById( R.id.btnRow );

    	imageTitle = (ImageView)findViewById( R.id.imageTitle );
    	titleText = (TextView)findViewById( R.id.textTitle );
    	messageText = (TextView)findViewById( R.id.textMessage );

        okButton = (Button)findViewById( R.id.btnOK );
        cancelButton = (Button)findViewById( R.id.btnCancel );

        okButton.setOnClickListener( okListener );
        cancelButton.setOnClickListener( cancelListener );

        // Hide title row if there is no title
        if ( title == null ) {
        	// Without a title, the image extra is ignored. GONE removes the row and separator from
        	// the layout, so the message moves up.
        	titleRow.setVisibility( View.GONE );
        	separatorView.setVisibility( View.GONE );
        } else {
        	// Set title text
        	titleText.setText( title );

        	// Set title image
        	if ( image == IMAGE_NONE )
        		imageTitle.setVisibility( View.GONE );
        	else {
        		// Any value other than IMAGE_NONE and IMAGE_PASS picks the fail icon. For example,
        		// 2 and 7 both show fail.
        		int imageResource = image == IMAGE_PASS ? R.drawable.pass : R.drawable.fail;
    			Drawable drawable = getResources().getDrawable( imageResource );
        		imageTitle.setImageDrawable( drawable );
        	}
        }
        // An absent message shows "..." instead of an empty area.
        messageText.setText( message != null ? message : "..." );

        // Set button text
    	if ( posText != null )
    		okButton.setText( posText );
    	// Without a label extra, each button keeps the text from the layout.
    	if ( negText != null )
    		cancelButton.setText( negText );

    	// Set visibility
    	cancelButton.setVisibility( showCancel ? View.VISIBLE : View.GONE );
    	
        // Set colors
    	titleText.setTextColor( messageColor );
        // The same background goes on the title text, the message text and all three rows, so the
        // colour covers the dialog body, while the separator keeps its own colour. Title colours
        // are set even when the title row is hidden.
        titleText.setBackgroundColor( backgroundColor );
        messageText.setTextColor( messageColor );
        messageText.setBackgroundColor( backgroundColor );
        titleRow.setBackgroundColor( backgroundColor );
        textRow.setBackgroundColor( backgroundColor );
        buttonRow.setBackgroundColor( backgroundColor );
    }
}
