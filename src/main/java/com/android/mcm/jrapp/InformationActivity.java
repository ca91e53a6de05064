/*
 * Shows a read-only information screen about a product, filled from string extras of the launching
 * intent, with an OK button that closes it. onCreate reads each extra into a field, finds the
 * matching views, then writes each value or the placeholder into its view. The extras are read
 * only once, in onCreate.
 */
package com.android.mcm.jrapp;

import android.app.Activity;
import android.content.Intent;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class InformationActivity extends Activity {
	
    /**
     * Text shown for any of the six info values whose extra is absent. It is public and not final,
     * so the value it holds when onCreate runs is the one used.
     */
    public static String placeholder = "...";

	private TextView
		serialNumberText = null,
		productText = null,
		versionText = null,
		supportDateText = null,
		daysRemainingText = null,
		daysRemainingNoteText = null,
		purchaseIdLabelText = null,
		purchaseIdText = null,
		copyrightLine1Text = null,
		copyrightLine2Text = null;
	private Button okButton = null;
	private String
		product = null,
		serialNumber = null,
		version = null,
		purchaseId = null,
		supportDate = null,
		daysRemaining = null,
		copyright = null;
	
	/**
	 * Closes the screen without calling setResult, so a caller waiting for a result gets the
	 * default result and no data.
	 */
	private OnClickListener finishListener = new OnClickListener() {
		
		@Override
		public void onClick( View v ) {
			InformationActivity.this.finish();
		}
	};

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.information );
        
        // Read intent extras
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key. Keys are case-sensitive, so an extra
        // named "PurchaseId" would not match "PurchaseID".
        product = intent.getStringExtra( "Product" );
        serialNumber = intent.getStringExtra( "SerialNumber" );
        version = intent.getStringExtra( "Version" );
        supportDate = intent.getStringExtra( "SupportDate" );
        daysRemaining = intent.getStringExtra( "DaysRemaining" );
        purchaseId = intent.getStringExtra( "PurchaseID" );
        copyright = intent.getStringExtra( "Copyright" );
        
        // Get info views
        serialNumberText = (TextView)findViewById( R.id.textSerialNumber );
        productText = (TextView)findViewById( R.id.textProduct );
        versionText = (TextView)findViewById( R.id.textVersion );
        supportDateText = (TextView)findViewById( R.id.textSupportDate );
        daysRemainingText = (TextView)findViewById( R.id.textDaysRemaining );
        daysRemainingNoteText = (TextView)findViewById( R.id.textDaysRemainingNote );
        purchaseIdLabelText = (TextView)findViewById( R.id.textPurchaseIDTxt );
        purchaseIdText = (TextView)findViewById( R.id.textPurchaseID );
        copyrightLine1Text = (TextView)findViewById( R.id.textCopyright1 );
        copyrightLine2Text = (TextView)findViewById( R.id.textCopyright2 );
        
        // Get OK button
        okButton = (Button)findViewById( R.id.btnOK );
        okButton.setOnClickListener( finishListener );
        
        // Set text for fields
        productText.setText( product != null ? product : placeholder );
        serialNumberText.setText( serialNumber != null ? serialNumber : placeholder );
        versionText.setText( version != null ? version : placeholder );
        supportDateText.setText( supportDate != null ? supportDate : placeholder );
        daysRemainingText.setText( daysRemaining != null ? daysRemaining : placeholder );
        purchaseIdText.setText( purchaseId != null ? purchaseId : placeholder );
        
        // Hide purchase id if its not available
        if ( purchaseId == null ) {
        	// INVISIBLE rather than GONE keeps the space of both views, so the views below do not
        	// shift. The value view already holds the placeholder from above, but it is not seen.
        	purchaseIdLabelText.setVisibility( View.INVISIBLE );
        	purchaseIdText.setVisibility( View.INVISIBLE );
        }
        
        // Setup copyright text
        String[] cs = copyright != null ? copyright.split( "\n" ) : new String[] { "Copyright", "" };
        // split drops trailing empty strings. "Line A\nLine B" gives two lines, while "Line A\n"
        // gives one, which leaves the second view untouched. With no extra, the second view is set
        // to an empty string. Text after a second newline is not shown.
        copyrightLine1Text.setText( cs[0] );
        if ( cs.length > 1 )
        	copyrightLine2Text.setText( cs[1] );
        
        // Set the days remaining note
        String daysRemainingNote = "Days Remaining indicates how much time is left in the current support period. ";
        daysRemainingNote += "The application will continue to work past this date, ";
        daysRemainingNote += "but you will no longer be eligible for updates or technical support.";
        // The note is fixed text and does not depend on any extra, including the days remaining
        // value.
        daysRemainingNoteText.setText( daysRemainingNote );
    }
}
