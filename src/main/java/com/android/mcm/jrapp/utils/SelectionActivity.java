/*
 * Shows a list of strings passed in the intent, lets the user check entries through a
 * SelectionAdapter, and returns the checked strings. onCreate reads the extras and builds
 * checkedStates, one flag for each choice, with any entry equal to "Selected" checked in advance.
 * It then connects the adapter to the callbacks data source, which reads and writes those flags.
 * The Select button returns the checked strings as "Selections" with RESULT_OK. Cancel finishes
 * without setting a result, so the caller gets RESULT_CANCELED. The "Choices" extra must be
 * present, because its length is read directly.
 */
package com.android.mcm.jrapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mcm.interrupterconfig.utils.SelectionAdapter;

/**
 * Activity that lets the user pick from a list of choices passed in the intent.
 *
 */
public class SelectionActivity extends Activity {
    private TextView promptLabel = null;
    private ListView listView = null;
    private Button selectButton = null;
    private Button cancelButton = null;
    private boolean useRadioButtons = false;
    private boolean allowMultipleSelection = false;
    private boolean sort = false;
    private String appName = null;
    private String prompt = null;
    private String[] choices = null;
    private String selected = null;

    private boolean[] checkedStates = null;

    private SelectionAdapter adapter = null;

    /**
     * Data source for the adapter; each index refers to both choices and checkedStates, which
     * always have the same length.
     */
    private SelectionAdapter.SelectionDataSource callbacks = new SelectionAdapter.SelectionDataSource() {
        @Override
        public ListView getListView() {
            return(listView);
        }

        @Override
        public int getItemCount() {
            return choices.length;
        }

        @Override
        public int getStateCount() {
            return checkedStates.length;
        }

        @Override
        public Object getItem(int index) {
            return choices[index];
        }

        @Override
        public String getLabel(Object item, int index) {
            return choices[index].toString();
        }

        @Override
        public Drawable getIcon(Object item, int index) {
            return null;
        }

        @Override
        public boolean isItemChecked(Object item, int index) {
            return checkedStates[index];
        }

        @Override
        public void setChecked(Object item, int index, boolean checked) {
            checkedStates[index] = checked;
        }

        // Returns the flag's old value and clears it only when it was set and checked is true. For
        // example, old true and checked true return true and leave false; old false returns false
        // and changes nothing.
        @Override
        public boolean consumeChecked(int itemIndex, boolean checked) {
            boolean curState = checkedStates[itemIndex];

            if(curState && checked) {
                checkedStates[itemIndex] = false;
            }

            return curState;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection);

        appName = getIntent().getStringExtra("AppName");
        useRadioButtons = getIntent().getBooleanExtra("UseRadioButtons", false);
        // Multiple selection is read only without radio buttons, so radio mode always stays
        // single-choice.
        if(!useRadioButtons) {
            allowMultipleSelection = getIntent().getBooleanExtra("AllowMultipleSelection", false);
        }
        if(getIntent().hasExtra("Prompt")) {
            prompt = getIntent().getStringExtra("Prompt");
        }
        sort = getIntent().getBooleanExtra("Sort", false);
        choices = getIntent().getStringArrayExtra("Choices");
        selected = getIntent().getStringExtra("Selected");

        promptLabel = findViewById(R.id.promptLbl);
        listView = findViewById(R.id.listFld);
        selectButton = findViewById(R.id.btnSelect);
        cancelButton = findViewById(R.id.btnCancel);

        if(prompt != null) {
            promptLabel.setText(prompt);
        }
        else {
            promptLabel.setVisibility(View.GONE);
        }
        if(appName != null) {
            setTitle(appName);
        }

        // Without a "Selected" extra every flag starts false and the list scrolls to the top; if
        // several entries match it, each is checked and topIndex ends at the last one.
        int topIndex = 0;

        checkedStates = new boolean[choices.length];
        for(int loop = 0; loop != checkedStates.length; ++loop) {
            if((selected != null) && selected.equals(choices[loop])) {
                topIndex = loop;
                checkedStates[loop] = true;
            }
            else {
                checkedStates[loop] = false;
            }
        }

        adapter = new SelectionAdapter(this, allowMultipleSelection, false, useRadioButtons);
        adapter.setDataSource(callbacks);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.smoothScrollToPosition(topIndex);
        if(sort && choices.length > 0) {
        }

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelections();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Two passes, the first counting checked flags to size the array and the second filling it in
     * list order. For example, choices A, B, C with flags true, false, true give A, C; with
     * nothing checked the result is an empty array.
     */
    private void returnSelections() {
        int selCount = 0;
        for(int loop = 0; loop != checkedStates.length; ++loop) {
            if(checkedStates[loop]) {
                ++selCount;
            }
        }
        String[] selections = new String[selCount];

        int selIndex = 0;
        for(int loop = 0; loop != checkedStates.length; ++loop) {
            if(checkedStates[loop]) {
                selections[selIndex] = choices[loop];
                ++selIndex;
            }
        }

        Intent data = new Intent();
        data.putExtra("Selections", selections);
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancel() {
        finish();
    }
}
