/*
 * Shows a list of string choices from the launching intent, lets the user check them through
 * SelectionAdapter, and returns the checked strings to the caller. The activity owns a boolean
 * array parallel to the choices and hands it to the adapter through an inner data source, so every
 * check the user makes lands in that array. onCreate must build the array before the adapter is
 * attached, because the adapter reads it while drawing rows. The select button packs the checked
 * entries into the result, and the cancel button finishes without one.
 */
package com.android.mcm.interrupterconfig.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Activity that lets the user pick from the values passed in "Choices" and
 * returns the checked values as "Selections".
 */
public class SelectionActivity extends Activity {
	// ---------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------

	// Views
	private TextView promptView = null;
	private ListView listView = null;
	private Button selectButton = null;
	private Button cancelButton = null;

	// Attributes
	private boolean useRadioButtons = false;
	private boolean allowMultipleSelection = false;
	private boolean sortChoices = false;
	private String appName = null;
	private String prompt = null;
	private String[] choices = null;
	private String selectedChoice = null;
	/**
	 * One flag per entry in choices, at the same index; this array is the only record of what is
	 * checked, and the row controls are redrawn from it.
	 */
	private boolean[] checkedStates = null;

	// Adapters
	private SelectionAdapter adapter = null;

	// ---------------------------------------------------------------------
	// Overridden Methods
	// ---------------------------------------------------------------------
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Initialize
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selection);


		// Read parameters
		appName = getIntent().getStringExtra("AppName");
		// Radio buttons imply single selection, so the multiple-selection extra is only read when
		// check boxes are used.
		useRadioButtons = getIntent().getBooleanExtra("UseRadioButtons", false);
		if (!useRadioButtons) {
			allowMultipleSelection = getIntent().getBooleanExtra("AllowMultipleSelection", false);
		}
		if (getIntent().hasExtra("Prompt")) {
			prompt = getIntent().getStringExtra("Prompt");
		}
		sortChoices = getIntent().getBooleanExtra("Sort", false);
		choices = getIntent().getStringArrayExtra("Choices");
		selectedChoice = getIntent().getStringExtra("Selected");

		// Create views
		promptView = (TextView)findViewById(R.id.promptLbl);;
		listView = (ListView)findViewById(R.id.listFld);
		int selIndex = 0;
		selectButton = (Button) findViewById(R.id.btnSelect);
		cancelButton = (Button)findViewById(R.id.btnCancel);

		// Initialize views
		if (prompt != null) {
			promptView.setText(prompt);
		} else {
			promptView.setVisibility(View.GONE);
		}
		if (appName != null) {
			setTitle(appName);
		}

		// Create my own adapter data source
		checkedStates = new boolean[choices.length];
		// Every entry equal to the "Selected" extra starts checked; if several entries match, all
		// are checked and selIndex ends on the last one. With no match, nothing is checked and the
		// list scrolls to position 0.
		for (int i = 0; i != checkedStates.length; ++i) {
			if ((selectedChoice != null) && selectedChoice.equals(choices[i])) {
				checkedStates[i] = true;
				selIndex = i;
			} else {
				checkedStates[i] = false;
			}
		}
		// The third argument hides the leading image on every row, which matches getIcon below
		// returning null.
		adapter = new SelectionAdapter(this, allowMultipleSelection, false, useRadioButtons);
		adapter.setDataSource(adapterDataSource);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.smoothScrollToPosition(selIndex);

		// The sort option is read but not applied
		if (sortChoices) {
			int count = choices.length;
		}

		// Register for responses
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				confirmSelection();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				cancelSelection();
			}
		});
	}

	// ---------------------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------------------
	private void cancelSelection() {
		// No result is set, so the caller receives RESULT_CANCELED.
		finish();
	}

	private void confirmSelection() {
		// Generate selections
		int count = 0;
		// Two passes: the first sizes the array, the second fills it in choices order. For
		// checkedStates {false, true, true} the result is {choices[1], choices[2]}; with nothing
		// checked it is an empty array, still sent with RESULT_OK.
		for (int i = 0; i != checkedStates.length; ++i) {
			if (checkedStates[i]) {
				++count;
			}
		}
		String result[] = new String[count];
		for (int i = 0, j = 0; i != checkedStates.length; ++i) {
			if (checkedStates[i]) {
				result[j++] = choices[i];
			}
		}

		// Return selection
		Intent resultData = new Intent();
		resultData.putExtra("Selections", result);
		setResult(Activity.RESULT_OK, resultData);
		finish();
	}

	// ---------------------------------------------------------------------
	// Adapter Data Source
	// ---------------------------------------------------------------------
	private SelectionAdapter.SelectionDataSource adapterDataSource = new SelectionAdapter.SelectionDataSource() {
		@Override
		public int getStateCount() {
			// Same length as choices, so the adapter's clearing loop covers exactly the listed
			// rows.
			return checkedStates.length;
		}
		@Override
		public boolean isItemChecked(final Object item, final int position) {
			return checkedStates[position];
		}
		@Override
		public boolean consumeChecked(final int position, final boolean dontTest) {
			// Returns the state before the call and clears it only when it was set and dontTest is
			// true; the adapter passes true to wipe every checked entry before applying a single
			// selection.
			final boolean result = checkedStates[position];
			if (result && dontTest) {
				checkedStates[position] = false;
			}
			return result;
		}
		@Override
		public void setChecked(final Object item, final int position, final boolean isChecked) {
			checkedStates[position] = isChecked;
		}
		@Override
		public Drawable getIcon(final Object item, final int position) {
			return null;
		}
		@Override
		public ListView getListView() {
			// Lets the adapter reach the visible rows so it can uncheck them on screen.
			return listView;
		}

		@Override
		public String getLabel(final Object item, final int position) {
			// The label and the item are both the choice string itself.
			return choices[position];
		}
		@Override
		public Object getItem(final int position) {
			return choices[position];
		}
		@Override
		public int getItemCount() {
			return choices.length;
		}
	};
}
