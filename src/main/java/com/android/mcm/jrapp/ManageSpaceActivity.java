/*
 * Offers a clear-data button whose ClearDataTask waits two seconds in doInBackground, then,
 * through the handler, disables that button and reveals a completion message and a Finish button.
 * Six taps on the info text reveal a hidden field. On Finish, any non-blank text in that field is
 * passed to Support.ResetInfo.apply before the activity closes. The title comes from the "AppName"
 * extra, or from "Title" when "AppName" is missing.
 */
package com.android.mcm.jrapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mcm.jrapp.utils.BackgroundTask;

public class ManageSpaceActivity extends Activity {

	protected Context context = null;
	protected String appName = "";

	private Button
		clearDataButton = null,
		finishButton = null;
	private TextView
		infoText = null,
		completeText = null;
	private EditText resetInfoEdit = null;

	/**
	 * Never reset, so once it reaches six every later tap keeps the field visible.
	 */
	private int tapCount = 0;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on the thread that
	 * owns the views. ClearDataTask relies on this to change views.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.managespace );
		context = this;

		// Read intent extras
		Intent intent = getIntent();
		appName = intent.getStringExtra( "AppName" );
		if ( appName == null )
			appName = intent.getStringExtra( "Title" );

		infoText = (TextView)findViewById( R.id.textInfo );
		infoText.setOnClickListener( tapListener );

		completeText = (TextView)findViewById( R.id.textComplete );
		completeText.setVisibility( View.INVISIBLE );

		resetInfoEdit = (EditText)findViewById( R.id.editResetInfo );
		resetInfoEdit.setText( "" );
		resetInfoEdit.setVisibility( View.INVISIBLE );

		clearDataButton = (Button)findViewById( R.id.btnClearData );
		finishButton = (Button)findViewById( R.id.btnFinish );

		clearDataButton.setOnClickListener( clearDataListener );
		finishButton.setOnClickListener( finishClickListener );

		finishButton.setVisibility( View.INVISIBLE );

		// When neither extra is present, the activity keeps its default title.
		if ( appName != null )
			setTitle( appName );
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}

	// Reveals the reset info field after six taps on the info text
	private OnClickListener tapListener = new OnClickListener() {

		@Override
		public void onClick( View v ) {
			tapCount++;
			if ( tapCount >= 6 )
				resetInfoEdit.setVisibility( View.VISIBLE );
		}
	};

	private OnClickListener clearDataListener = new OnClickListener() {

		@Override
		public void onClick( View v ) {
			// Passes a null job and title to the BackgroundTask constructor. A new task is created
			// on every click.
			new ClearDataTask( context, null, null ).execute();
		}
	};

	protected class ClearDataTask extends BackgroundTask<Void,Void,Void> {

		protected ClearDataTask( Context context, String job, String title ) {
			super( context, job, title );
		}

		@Override
		protected Void doInBackground( Void... params ) {
			// Delay a bit
			try {
				Thread.sleep( 2000 );
			} catch ( Exception ex ) {}

			// The view changes are posted to the handler instead of being made here, because
			// doInBackground is meant for work off the UI thread.
			handler.post( new Runnable() {

				@Override
				public void run() {
					clearDataButton.setEnabled( false );
					finishButton.setVisibility( View.VISIBLE );
					completeText.setVisibility( View.VISIBLE );
				}
			} );

			return null;
		}
	}

	private OnClickListener finishClickListener = new OnClickListener() {

		@Override
		public void onClick( View v ) {
			// Trimmed, so a field holding only spaces counts as empty and nothing is applied. The
			// text is read even while the field is still hidden, when it holds the empty string
			// set in onCreate.
			String serialNumber = resetInfoEdit.getText().toString().trim();
			if ( serialNumber.length() > 0 )
				com.android.mcm.jrapp.utils.Support.ResetInfo.apply( context, serialNumber );
			finish();
		}
	};
}
