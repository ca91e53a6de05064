package com.android.mcm.jrapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.mcm.com.jrapp.R;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mcm.interrupterconfig.ble.BleDataUtils;
import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;
import com.android.mcm.interrupterconfig.ble.GattCharacteristicDef;
import com.android.mcm.interrupterconfig.utils.MessageLauncher;
import com.android.mcm.jrapp.ble.BluetoothLeService;
import com.android.mcm.jrapp.ble.BleServiceCallback;
import com.android.mcm.jrapp.utils.SelectionActivity;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class JrMainActivity extends Activity {
    //***********************************************************************************************
    // Declarations
    //***********************************************************************************************
    protected static final byte[] initPacket = {0x00, 0x00, 0x00, 0x12, 0x00, 0x00};
    protected static final byte[] headerPacket = {0x12, 0x00, 0x00};
    protected static final byte[] shortPacket = {0x12, 0x00};
    protected static final byte[] zeroPacket = {0x00, 0x00, 0x00};

    /**
     * These flags are static, so every instance of this activity shares them and they outlive a
     * recreated one. dialogMessageType picks what a dialog result does. Non-zero selectionPending
     * or progressVisible keeps onPause from releasing BLE. deviceReadType and deviceWriteType name
     * the current step of the read or write chain.
     */
    protected static int dialogMessageType = 0;
    protected static int selectionPending = 0;
    protected static int progressVisible = 0;
    protected static int deviceReadType = 0;
    protected static int deviceWriteType = 0;

    // RTC write state and completion flag...
    protected int rtcState = 0;
    protected boolean rtcUpdated = false;
    protected Context context = null;
    protected static final String TAG = JrMainActivity.class.getSimpleName();

    // BluetoothLeService service objects and states...
    protected Activity activity = null;
    protected BleServiceEvents bleService = null;
    protected boolean bleBound = false;
    protected int rtcError = 1;

    // Night latch state: 1=On, 0=Off
    protected int nightLatchState = 0;
    protected boolean readingInProgress = false;
    protected boolean writingInProgress = false;
    protected boolean autoReadFlag = false;
    protected boolean silentWrite = false;
    protected int secondCounter = 1;
    /**
     * The last RTC value. Bytes 3..5 are BCD hours, minutes and seconds, advanced locally once a
     * second and refreshed from the device once a minute.
     */
    protected byte[] rtcBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * rtcBytes is read and written both on the Timer thread and on the UI thread.
     */
    protected final Object rtcLock = new Object();   // for MT protection
    private Timer timer = null;
    private TimerTask timerTask = null;

    // Set from the BLE service settings on resume...
    protected boolean autoConnectEnabled = false;

    // Index of the scanned device being connected (-1 when none)...
    protected int deviceIndex = -1;
    /**
     * Refreshed from the BLE settings in onResume. showProgress uses twice this value as its
     * default overlay timeout.
     */
    protected long bleTimeout = 10000;  // in msec

    // Show progress when BLE thread is busy...
    public static boolean resumed = false;
    private ProgressOverlay progressOverlay = null;
    private ProgressTimeoutTask progressTimeout = null;
    /**
     * Created together with the activity on the UI thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();

    // Connection status...
    protected String connectedAddress = null;

    // User Interface...
    protected boolean editMode = false;   // in edit mode flag when true
    protected boolean showStatus = true;  // show status messages flag when true
    protected int colorLightGray = 0;
    protected int colorWhite = 0 ;
    protected int colorLightOrange = 0;

    // Generic callback method on fields being edited...
    CustomEditText.Listener editFieldListener = new CustomEditText.Listener() {

        @Override
        public void onBackPressed() {

            // e.g. exit edit mode if user presses the back key...
            if (editMode) {
                toggleEditMode();
            }
            return;
        }

        @Override
        public void onTextChanged(CustomEditText editText, CharSequence s, int start, int before, int count) {

            // Indicate a change matches editMode...
            if (editMode && editText != null) {
                // Orange marks a field as edited but not yet written. setText calls made outside
                // edit mode, from device reads or from validateAllFields, do not mark fields,
                // because editMode is false then.
                editText.setBackgroundColor(colorLightOrange);
            }
            return;
        }
    };

    // Bottom most offCycleEdit edit field (for special see listener above)...
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Returning true consumes the Done action, so the keyboard's default handling does not
            // also run.
            boolean retVal = false;

            // Take action on close button selection...
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                // If in edit mode exit it...
                if (editMode) {
                    toggleEditMode();

                }
                // Consume the event...
                retVal = true;
            }
            return retVal;
        }
    };

    // Main user interface elements...
    protected TextView titleText = null;
    protected TextView rtcText = null;
    protected TextView batteryText = null;
    protected TextView statusText = null;
    protected CustomEditText startDateEdit = null;
    protected CustomEditText stopDateEdit = null;
    protected CustomEditText startTimeEdit = null;
    protected CustomEditText stopTimeEdit = null;
    protected CustomEditText onCycleEdit = null;
    protected CustomEditText offCycleEdit = null;
    protected Button syncButton = null;
    protected Button setButton = null;
    protected Button editButton = null;
    protected ImageView bleConfigImage = null;
    protected ImageView exitImage = null;
    protected ImageView bleConnectImage = null;
    protected ImageView bleDisconnectImage = null;
    protected ImageView batteryImage = null;
    protected ImageView nightLatchOffImage = null;
    protected ImageView nightLatchOnImage = null;
    protected RelativeLayout buttonLayout = null;

    // Callbacks to manage click'ing UI buttons...
    // Listener to manage click'ing on the title text view...
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Turn off edit mode...
            if (editMode) {
                toggleEditMode();
            }

            // Turn off progress overlay...
            hideProgress();

            // Show the scanned devices for selection...
            showDeviceSelection();
        }
    };

    // Listener to manage click'ing on the Bluetooth configuration image view...
    private View.OnClickListener bleConfigClickListener = new View.OnClickListener() {
        // Scanned devices are saved before leaving. Starting the configuration activity pauses
        // this one, and onPause releases bleService and its scan results when no dialog, overlay
        // or selection is pending.
        public void onClick(View v) {

            // Turn off edit mode...
            if (editMode) {
                toggleEditMode();
            }

            // Turn off progress overlay...
            hideProgress();

            // Save scanned devices list in shared preferences...
            saveScannedDevices();

            // Start Bluetooth configuration activity...
            showBleConfig();
        }
    };

    // Listener to manage click'ing on either night latch image views...
    private View.OnClickListener nightLatchClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // For night latch, update icon (only when in edit mode)...
            if (editMode) {
                // Only the local value changes here. It reaches the device as the last step (10)
                // of the property write chain.
                nightLatchState = (nightLatchState == 1) ? 0 : 1;
                showNightLatchIcon(nightLatchState);
            }
        }
    };

    // Listener to manage click'ing on the sync button...
    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Turn off edit mode...
            if (editMode) {
                toggleEditMode();
            }

            // Turn off progress overlay...
            hideProgress();

            // Prompt user to sync the hardware...
            showSyncPrompt();
        }
    };

    // Listener to manage click'ing on the set button...
    private View.OnClickListener setClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Turn off edit mode...
            if (editMode) {
                // Edit mode must end before setDeviceProperties. validateAllFields then rewrites
                // the fields without marking them orange, and later device reads can update the
                // fields again.
                toggleEditMode();
            }

            // Turn off progress overlay...
            hideProgress();

            // Save property values...
            setDeviceProperties();
        }
    };

    // Listener to manage click'ing on the edit button...
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Turn off progress overlay...
            hideProgress();

            // Toggle edit mode...
            toggleEditMode();
        }
    };

    // Listener to manage click'ing on the exit image view...
    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Turn off progress overlay...
            hideProgress();

            // Call method to process exit application message...
            showExitPrompt();
        }
    };

    //***********************************************************************************************
    // onCreate() - Activity is first being created so create main view.
    //***********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setup the user interface...
        setContentView(R.layout.jr_main_activity);

        Log.d(TAG, "onCreate");

        // Initialize class variables...
        context = this;
        activity = this;

        // Initialize each view (i.e. element) on the screen...
        titleText = (TextView) findViewById(R.id.textTitle);
        titleText.setTextColor(Color.WHITE);
        titleText.setOnClickListener(titleClickListener);
        rtcText = (TextView) findViewById(R.id.textRTC);
        batteryText = (TextView) findViewById(R.id.textBattery);
        statusText = (TextView) findViewById(R.id.textStatus);
        if (showStatus) {
            statusText.setTextColor(getResources().getColor(R.color.white));
            statusText.setText("");
        } else {
            statusText.setVisibility(View.INVISIBLE);
        }
        startDateEdit = (CustomEditText) findViewById(R.id.editStartDate);
        stopDateEdit = (CustomEditText) findViewById(R.id.editStopDate);
        startTimeEdit = (CustomEditText) findViewById(R.id.editStartTime);
        stopTimeEdit = (CustomEditText) findViewById(R.id.editStopTime);
        onCycleEdit = (CustomEditText) findViewById(R.id.editOnCycle);
        offCycleEdit = (CustomEditText) findViewById(R.id.editOffCycle);

        // Setup callbacks for the edit fields (edit enabled states managed in initView)...
        startDateEdit.setCallbacks(startDateEdit, editFieldListener);
        stopDateEdit.setCallbacks(stopDateEdit, editFieldListener);
        startTimeEdit.setCallbacks(startTimeEdit, editFieldListener);
        stopTimeEdit.setCallbacks(stopTimeEdit, editFieldListener);
        onCycleEdit.setCallbacks(onCycleEdit, editFieldListener);
        offCycleEdit.setCallbacks(offCycleEdit, editFieldListener);

        // Close edit mode from the done key of the last edit field...
        offCycleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        offCycleEdit.setOnEditorActionListener(editorActionListener);

        // Get colors needed for edit mode...
        colorLightGray = getResources().getColor(R.color.lightgray);
        colorWhite = getResources().getColor(R.color.white);
        colorLightOrange = getResources().getColor(R.color.lightorange);

        bleConfigImage = (ImageView) findViewById(R.id.imageBleConfig);
        bleConfigImage.setOnClickListener(bleConfigClickListener);
        exitImage = (ImageView) findViewById(R.id.imageExit);
        exitImage.setOnClickListener(exitClickListener);
        batteryImage = (ImageView) findViewById(R.id.imageBattery);
        bleConnectImage = (ImageView) findViewById(R.id.imageBleConnect);
        bleDisconnectImage = (ImageView) findViewById(R.id.imageBleDisconnect);
        nightLatchOffImage = (ImageView) findViewById(R.id.imageNightLatchOff);
        nightLatchOnImage = (ImageView) findViewById(R.id.imageNightLatchOn);
        nightLatchOffImage.setOnClickListener(nightLatchClickListener);
        nightLatchOnImage.setOnClickListener(nightLatchClickListener);
        syncButton = (Button) findViewById(R.id.btnSync);
        syncButton.setOnClickListener(syncClickListener);
        setButton = (Button) findViewById(R.id.btnSet);
        setButton.setOnClickListener(setClickListener);
        editButton = (Button) findViewById(R.id.btnEdit);
        editButton.setOnClickListener(editClickListener);
        buttonLayout = (RelativeLayout) findViewById(R.id.RelativeLayout04);

        // Initialize default values...
        initView();
        // resetState creates the Timer that startRtcTimer schedules on; it is created only here.
        resetState();

        return;

    } // end onCreate()

    //***********************************************************************************************
    // onConfigurationChanged() - If config changed like orientation then keep current view.
    //***********************************************************************************************
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Keep super happy...
        super.onConfigurationChanged(newConfig);

        return;

    } // end onConfigurationChanged()

    //***********************************************************************************************
    // onResume()
    //***********************************************************************************************
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The timeout setting is in seconds: 10 gives 10000 ms. autoConnectEnabled is true unless
        // connection is manual without auto-connect-last. It gates the scan when the service
        // connects, the automatic connect to the first scanned device, and discovery after
        // connect.
        Log.d(TAG, "onResume");


        // Get timeout value and convert to ms from sec...
        bleTimeout = BluetoothLeService.getTimeoutSecs(context) * 1000;

        // Get connect behaviour from the BLE service settings...
        autoConnectEnabled = !BluetoothLeService.isManualConnect(context) || BluetoothLeService.isAutoConnectLast(context);

        // Perform optional permission check...
        boolean permissionRequested = checkLocationPermission();
        // While a permission or location-settings prompt is shown, binding is skipped. It waits
        // for a later onResume in which nothing is requested.
        if (!permissionRequested) {

            // Make sure the BLE service is bound...
            if (bleService == null) {
                // Only one BleServiceEvents exists at a time. bleService is non-null here only if
                // an earlier pause kept it.
                bleService = new BleServiceEvents();
                bleBound = bleService.bind(context);

                // Pass the context to the BLE service...
                bleService.setContext(context);
            }
        }
        return;
    }

    //***********************************************************************************************
    // onPause()
    //***********************************************************************************************
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // dialogMessageType, progressVisible and selectionPending are each set before a dialog,
        // selection screen or overlay is shown. The pause that screen causes therefore keeps the
        // BLE service and its scan results. When all three are 0, BLE is stopped and released
        // here.
        resumed = false;

        // Shut down BLE only when no dialog, progress or selection is pending...
        if (dialogMessageType == 0 && progressVisible == 0 && selectionPending == 0) {

            // Hide the progress overlay...
            hideProgress();

            // Now it is ok to temporarily close down the BLE service
            if (checkServiceConnected("oP")) {

                // Stop any BLE scans and close connections...
                bleService.stopAll();

                // Unbind the BLE service...
                if (bleService.bound) {
                    // Unbind comes after stopAll. bleService is then dropped, so the next onResume
                    // creates and binds a new BleServiceEvents.
                    bleService.unbind(context);
                }
            }

            // Remove the BLE service object...
            bleService = null;

            // Clear the timer information...
            cancelTimer();
        }

        return;

    } // end onPause()

    //***********************************************************************************************
    // onDestroy()
    //***********************************************************************************************
    @Override
    public void onDestroy() {
        super.onDestroy();

        // BLE is shut down in onPause or exitApplication, not here.
        Log.d(TAG, "onDestroy");

        // End the RTC timer's thread with the screen...
        if (timer != null) timer.cancel();

        return;

    } // end onDestroy()


    //***********************************************************************************************
    // resetSettings() - Clear (i.e. reset) the settings on the screen including time data fields...
    //***********************************************************************************************
    protected void resetSettings() {

        // Reset RTC, battery, and setting fields...
        formatRtc(initPacket);
        rtcError = 1;
        updateBattery(1);
        // The placeholder arrays go through the normal formatters. In edit mode,
        // showDeviceSettings leaves the fields unchanged.
        showDeviceSettings(headerPacket, headerPacket, shortPacket, shortPacket, zeroPacket, zeroPacket);

        // Reset night latch status...
        nightLatchState = 0;
        showNightLatchIcon(nightLatchState);
        return;

    } // end resetSettings()

    //***********************************************************************************************
    // initView()
    //***********************************************************************************************
    protected void initView() {

        // Initialize default values...
        setTitle("TH100A", null);

        // Quickly reset RTC, battery, and data values...
        showConnectIcon(false);
        resetSettings();

        // Set view to non-editable...
        editMode = false;  // Force initial edit mode off state
        setEditFieldsEnabled(editMode);

        // Create the progress overlay once...
        if (progressOverlay == null) {
            // The overlay is made once and hidden at once, so it starts hidden with
            // progressVisible at 0.
            progressOverlay = new ProgressOverlay(this);
            hideProgress();
        }

        // Assure keyboard is hidden...
        hideKeyboard();

        return;

    } // end initView()

    //***********************************************************************************************
    // resetState() - Reset variables and like back to initial state all but BluetoothLeService...
    //***********************************************************************************************
    protected void resetState() {

        readingInProgress = false;
        writingInProgress = false;
        deviceReadType = 0;
        deviceWriteType = 0;
        rtcState = 0;
        rtcUpdated = false;
        // -1 means no walk through the scan list is in progress; see continueAfterRtcWrite.
        deviceIndex = -1;

        // Reset the timer to initial state...
        timer = new Timer();
        timerTask = null;

        return;
    } // end resetState()

    //***********************************************************************************************
    // cancelTimer()
    //***********************************************************************************************
    protected void cancelTimer() {

        // Cancel the RTC timer...
        if (timerTask != null) {
            // Only the task is cancelled. The Timer and its thread stay for the next
            // startRtcTimer.
            timerTask.cancel();
            timerTask = null;
        }

        return;
    } // end cancelTimer()

    //***********************************************************************************************
    // showExitPrompt() - Implement Exit menu selection.
    //***********************************************************************************************
    protected void showExitPrompt() {

        Log.d(TAG, "showExitAppMessage selected");

        // Prompt for exit...
        dialogMessageType = 1;
        // Set before showing because onActivityResult(51) uses dialogMessageType to decide what OK
        // means. Type 1 exits the application.
        MessageLauncher.showMessageForResult(context, activity, "\nAre you sure you want to exit this application?\n", "OK", "Cancel",
                true, 51);
        return;

    } // end showExitPrompt()

    //***********************************************************************************************
    // showSyncPrompt() - Implement Sync menu selection.
    //***********************************************************************************************
    protected void showSyncPrompt() {

        Log.d(TAG, "showSyncHardwareMessage selected");

        // Prompt user to sync...
        dialogMessageType = 2;
        // OK on this prompt (type 2) runs syncHardware from onActivityResult.
        MessageLauncher.showMessageForResult(context, activity,
                "\nSync Hardware\n\nPlease configure hardware and\nselect OK when ready.\n", "OK", "Cancel",
                true, 51);
        return;

    } // end showSyncPrompt()

    //***********************************************************************************************
    // showReconnectPrompt() - Prompt user to reconnect with the same device.
    //***********************************************************************************************
    protected void showReconnectPrompt() {

        Log.d(TAG, "showReconnectDeviceMessage selected");

        // Prompt user to reconnect...
        dialogMessageType = 4;
        // OK on this prompt (type 4) either restarts the run state of the connected device or
        // reconnects to connectedAddress; see onActivityResult.
        MessageLauncher.showMessageForResult(context, activity,
                "\nThis selected device is already current.\nWould you like to re-read data?\n",
                "OK", "Cancel", true, 51);
        return;

    } // end showReconnectPrompt()

    //***********************************************************************************************
    // showBleConfig() - Bring up the BluetoothLeActivity as a Bluetooth configuration utility.
    //***********************************************************************************************
    protected void showBleConfig() {

        Log.d(TAG, "showBleConfigActivity selected");

        // Start BluetoothLeActivity...
        Intent startIntent = new Intent(this, BluetoothLeActivity.class);
        startActivityForResult(startIntent, 2);
        return;

    } // end showBleConfig()

    //***********************************************************************************************
    // showDeviceSelection() - Create and provide an Intent for scanned device selection.
    //***********************************************************************************************
    protected void showDeviceSelection() {

        Log.d(TAG, "showScannedDeviceSelection selected");

        // Implement scanned device selection...
        if (checkServiceConnected("sSDS")) {

            // Each choice is the name plus SEPARATOR plus the serial number, else plus the
            // address, else the bare name. This matches the title text, so the current device can
            // be preselected.
            ArrayList<BleDeviceConfig> deviceList = bleService.getScanResults().getDevices();
            if (deviceList != null && deviceList.size() > 0) {
                Log.d(TAG, "showScannedDeviceSelection device cnt=" + deviceList.size());

                // Convert list to array of string...
                String[] choices = new String[deviceList.size()];
                try {
                    String name = null;
                    String address = null;
                    String serNo = null;
                    int i = 0;
                    for (BleDeviceConfig device : deviceList) {
                        if (device != null) {
                            name = device.getName();
                            address = device.getAddress();
                            serNo = bleService.getSerialNumber(address);
                            // Null devices are skipped without advancing i, so entries after the
                            // last device written stay null.
                            choices[i++] = name + ((serNo != null) ? BleServiceCallback.SEPARATOR + serNo
                                    : (address != null) ? BleServiceCallback.SEPARATOR + address : "");
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "EXCEPTION: sSDS ", ex);
                }

                // Current connection else default is the first entry...
                Log.d(TAG, "sSDS choices cnt=" + choices.length);
                // The list is non-empty here, so choices[0] exists. It is the default when the
                // title matches no entry.
                String selected = choices[0];
                try {
                    String title = titleText.getText().toString().trim();
                    for (int i = 0; i < choices.length; i++) {
                        if (title.equals(choices[i])) {
                            selected = choices[i];
                            Log.d(TAG, "sSDS choice=" + selected);
                            break;
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "sSDS EXCEPTION ", ex);
                }

                //Create SelectionActivity to allow user to select a device to connect to
                showSelectionDialog("Select Device to Connect", choices, selected);
            } else {
                showErrorMessage("No scanned devices found\n" +
                        "are devices turned on?");
            }
        } else {
            showErrorMessage("Lost service connection\n" +
                    "no scanned devices found");
        }

        return;

    } // end showDeviceSelection()

    //**************************************************************************
    // showSelectionDialog()
    //**************************************************************************
    protected void showSelectionDialog(String message, String[] choices, String selected) {

        // Start SelectionActivity for result...
        Intent selectionIntent = new Intent(context, SelectionActivity.class);
        selectionIntent.putExtra("Title", "JRApp");
        selectionIntent.putExtra("UseRadioButtons", true);
        selectionIntent.putExtra("AllowMultipleSelection", false);
        selectionIntent.putExtra("Choices", choices);
        selectionIntent.putExtra("Selected", selected);
        selectionIntent.putExtra("Prompt", message);
        selectionIntent.putExtra("Sort", false);

        // Set before launching, so the pause this causes keeps the BLE service. Request code 53
        // routes the result to onActivityResult, which clears this flag.
        selectionPending = 1;
        activity.startActivityForResult(selectionIntent, 53);
        return;

    } // end showSelectionDialog()

    //***********************************************************************************************
    // syncHardware() - Implement Sync (i.e. clear hardware device settings) menu selection.
    //***********************************************************************************************
    protected void syncHardware() {

        Log.d(TAG, "syncHardwareDevices selected");

        // Write outbound BLE sync message...
        if (checkServiceConnected("sHD")) {
            // writingInProgress stays false, so onWrite does not chain further writes after the
            // sync response.
            writingInProgress = false;
            deviceWriteType = 3;
            bleService.writeSync(1);
        }

        return;

    } // end syncHardware()

    //***********************************************************************************************
    // setDeviceRtcTime() - Implement Set (i.e. RTC) menu processing.
    //***********************************************************************************************
    protected void setDeviceRtcTime() {

        Log.d(TAG, "setDeviceRtcTimeProperties selected");

        // Write outbound BLE RTC time flag message...
        if (checkServiceConnected("sDRTP")) {
            // rtcState 0 marks that only the flag write is outstanding; see case 1 of
            // processWriteResponse.
            writingInProgress = true;
            deviceWriteType = 1;

            // Reset state vars and values...
            rtcState = 0;
            rtcUpdated = false;
            bleService.writeRtcFlag(1);
        }

        return;

    } // end setDeviceRtcTime()

    //***********************************************************************************************
    // setDeviceProperties() - Implement Set (i.e. Properties) menu processing.
    //***********************************************************************************************
    protected void setDeviceProperties() {

        Log.d(TAG, "setDeviceProperties selected");

        // Now send new data to hardware (e.g. using Bluetooth service)
        if (checkServiceConnected("sDP")) {

            // Validate all the fields before doing writes...
            EditText fieldError = validateAllFields();
            if (fieldError == null) {
                writingInProgress = true;
                deviceWriteType = 4;

                // Send new values to device...
                String dateStr = startDateEdit.getText().toString();
                // Only the start date is sent here. processWriteResponse sends the remaining
                // fields one at a time, reading each from its edit field when it is sent.
                bleService.writeStartDate(dateStr);
            } else {

                // Focus the first invalid field and inform the user...
                fieldError.requestFocus();
                showErrorMessage("Invalid format for device property(s)");
            }
        }

        return;

    } // end setDeviceProperties()

    //***********************************************************************************************
    // toggleEditMode()
    //***********************************************************************************************
    protected void toggleEditMode() {

        // Toggle edit mode state...
        editMode = !editMode;

        // Based on mode, enable or disable the edit fields...
        setEditFieldsEnabled(editMode);
        String editButtonText = (editMode) ? "End Edit Mode" : "Edit";
        // Sync and Set are hidden while editing (see buttonLayout below), so a write can only
        // start after edit mode ends.
        editButton.setText(editButtonText);

        // Since editing, show keyboard...
        if (editMode) {
            // toggleSoftInput flips the keyboard's current state rather than forcing it on.
            showKeyboard();
        } else {
            hideKeyboard();
        }

        // Toggle sync and set buttons...
        buttonLayout.setVisibility((editMode) ? View.GONE : View.VISIBLE);

        // Request focus from startDateEdit field...
        startDateEdit.requestFocus();

        Log.d(TAG, "toggleEditDeviceProperties selected em=" + editMode);

        return;

    } // end toggleEditMode()

    //***********************************************************************************************
    // setEditFieldsEnabled()
    //***********************************************************************************************
    protected void setEditFieldsEnabled(boolean enableFlag) {

        // Set enabled state on each field...
        startDateEdit.setEnabled(enableFlag);
        stopDateEdit.setEnabled(enableFlag);
        startTimeEdit.setEnabled(enableFlag);
        stopTimeEdit.setEnabled(enableFlag);
        onCycleEdit.setEnabled(enableFlag);
        offCycleEdit.setEnabled(enableFlag);

        // For state, set background color...
        if (enableFlag) {
            startDateEdit.setBackgroundColor(colorWhite);
            stopDateEdit.setBackgroundColor(colorWhite);
            startTimeEdit.setBackgroundColor(colorWhite);
            stopTimeEdit.setBackgroundColor(colorWhite);
            onCycleEdit.setBackgroundColor(colorWhite);
            offCycleEdit.setBackgroundColor(colorWhite);
        } else {
            // On disable, only white (unchanged) fields turn gray. Fields marked orange by
            // editFieldListener keep that color, so unsaved edits stay visible until the matching
            // write response succeeds and sets them gray.
            if (startDateEdit.getBackgroundColor() == colorWhite) {
                startDateEdit.setBackgroundColor(colorLightGray);
            }
            if (stopDateEdit.getBackgroundColor() == colorWhite) {
                stopDateEdit.setBackgroundColor(colorLightGray);
            }
            if (startTimeEdit.getBackgroundColor() == colorWhite) {
                startTimeEdit.setBackgroundColor(colorLightGray);
            }
            if (stopTimeEdit.getBackgroundColor() == colorWhite) {
                stopTimeEdit.setBackgroundColor(colorLightGray);
            }
            if (onCycleEdit.getBackgroundColor() == colorWhite) {
                onCycleEdit.setBackgroundColor(colorLightGray);
            }
            if (offCycleEdit.getBackgroundColor() == colorWhite) {
                offCycleEdit.setBackgroundColor(colorLightGray);
            }
        }

        return;

    } // end setEditFieldsEnabled()

    //***********************************************************************************************
    // Date/time parsing and validation methods...
    //***********************************************************************************************
    //***********************************************************************************************
    // normalizeDate()
    //***********************************************************************************************
    protected String normalizeDate(String dateStr) {

        String reason = "";
        int mon = 0;
        int day = 0;
        int year = 0;

        // Parse date into month, day, and year...
        String date = null;
        // Accepts M/D/YY with one or two digits per part and pads single digits: "1/5/24" gives
        // "01/05/24". A four-digit year such as "1/5/2024" fails the length check. "1/5/" has only
        // two parts because split drops trailing empty strings. The day is checked against 1..31
        // whatever the month. Returns null on any failure; the reason tags vDDP1..5 appear only in
        // the log.
        if (dateStr.length() > 0) {
            String[] dStr = dateStr.split(Pattern.quote("/"));
            if (dStr.length == 3) {

                // Ensure there are either two decimal or one decimals in date...
                dStr[0] = (dStr[0].length() == 1) ? "0" + dStr[0] : dStr[0];
                dStr[1] = (dStr[1].length() == 1) ? "0" + dStr[1] : dStr[1];
                dStr[2] = (dStr[2].length() == 1) ? "0" + dStr[2] : dStr[2];
                if (dStr[0].length() == 2 && dStr[1].length() == 2 && dStr[2].length() == 2) {
                    try {
                        mon = Integer.parseInt(dStr[0]);
                        day = Integer.parseInt(dStr[1]);
                        year = Integer.parseInt(dStr[2]);

                        // Range check the date...
                        if (mon >= 1 && mon <= 12 && day >= 1 && day <= 31 && year >= 1 && year <= 99) {
                            date = dStr[0] + "/" + dStr[1] + "/" + dStr[2];
                        } else {
                            reason = "vDDP5";
                        }
                    } catch (NumberFormatException ex) {
                        reason = "vDDP4";
                    }
                } else {
                    reason = "vDDP3";
                }
            } else {
                reason = "vDDP2";
            }
        } else {
            reason = "vDDP1";
        }

        // If date is not null return formatted date...
        if (date == null) {
            Log.w(TAG, "WARNING " + reason + " date invalid");
        }

        return date;

    } // end normalizeDate()

    //***********************************************************************************************
    // normalizeTime()
    //***********************************************************************************************
    protected String normalizeTime(String timeStr) {

        String reason = "";
        int hour = 0;
        int min = 0;

        // Parse time into hour and minute...
        String time = null;
        // Accepts H:MM in 24-hour form with one or two digits per part: "9:5" gives "09:05".
        // "24:00" and "12:30:00" are rejected. Returns null on any failure.
        if (timeStr.length() > 0) {
            String[] tStr = timeStr.split(Pattern.quote(":"));
            if (tStr.length == 2) {

                // Ensure there are either two decimal or one decimals in time...
                tStr[0] = (tStr[0].length() == 1) ? "0" + tStr[0] : tStr[0];
                tStr[1] = (tStr[1].length() == 1) ? "0" + tStr[1] : tStr[1];
                if (tStr[0].length() == 2 && tStr[1].length() == 2) {
                    try {
                        hour = Integer.parseInt(tStr[0]);
                        min = Integer.parseInt(tStr[1]);

                        // Range check the time...
                        if (hour >= 0 && hour <= 23 && min >= 0 && min <= 59) {
                            time = tStr[0] + ":" + tStr[1];
                        } else {
                            reason = "vDTP5";
                        }
                    } catch (NumberFormatException ex) {
                        reason = "vDTP4";
                    }
                } else {
                    reason = "vDTP3";
                }
            } else {
                reason = "vDTP2";
            }
        } else {
            reason = "vDTP1";
        }

        // If time is not null return formatted time...
        if (time == null) {
            Log.w(TAG, "WARNING " + reason + " time invalid");
        }

        return time;

    } // end normalizeTime()

    //***********************************************************************************************
    // validateCycle()
    //***********************************************************************************************
    protected String validateCycle(String valueStr) {
        // Valid when the whole text parses as a Java int, sign included. The text is returned as
        // typed, not reformatted. Empty text or a value beyond the int range gives null. Values
        // read back from the device have three bytes, at most 16777215.
        if (valueStr.length() > 0) {
            try {
                Integer.parseInt(valueStr);
            } catch (NumberFormatException ex) {
                Log.w(TAG, "WARNING vDCP2 time invalid", ex);
                valueStr = null;
            }
        } else {
            Log.w(TAG, "WARNING vDCP1 time invalid");
            valueStr = null;
        }

        return valueStr;

    } // end validateCycle()

    //***********************************************************************************************
    // validateAllFields() - Try and normalize all date and time fields...
    //***********************************************************************************************
    protected EditText validateAllFields() {

        // Validate the date and time fields in order...
        EditText fieldError = startDateEdit;
        // Fields are checked in screen order, and checking stops at the first invalid field, which
        // is returned so it can take focus. null means all six fields are valid. Fields before the
        // failing one have already been rewritten in normalized form.
        String field = normalizeDate(startDateEdit.getText().toString());
        if (field != null) {

            // Update the edit manually...
            startDateEdit.setText(field);

            // Stop date should now be valid...
            fieldError = stopDateEdit;
            field = normalizeDate(stopDateEdit.getText().toString());
            if (field != null) {

                // Update the edit manually...
                stopDateEdit.setText(field);

                // Start time should now be valid...
                fieldError = startTimeEdit;
                field = normalizeTime(startTimeEdit.getText().toString());
                if (field != null) {

                    // Update the edit manually...
                    startTimeEdit.setText(field);

                    // Stop time should now be valid...
                    fieldError = stopTimeEdit;
                    field = normalizeTime(stopTimeEdit.getText().toString());
                    if (field != null) {

                        // Update the edit manually...
                        stopTimeEdit.setText(field);

                        // onCycle should now be valid...
                        fieldError = onCycleEdit;
                        field = validateCycle(onCycleEdit.getText().toString());
                        if (field != null) {

                            // Update the edit manually...
                            onCycleEdit.setText(field);

                            // offCycle should be valid...
                            fieldError = offCycleEdit;
                            field = validateCycle(offCycleEdit.getText().toString());
                            if (field != null) {

                                // Update the edit manually...
                                offCycleEdit.setText(field);

                                // All fields have been valided...
                                fieldError = null;
                            }
                        }
                    }
                }
            }
        }

        // Dump error field as needed...
        if (fieldError != null) {
            Log.w(TAG, "vDP invalid format property=" + fieldError);
        }

        return fieldError;

    } // end validateAllFields()

    //***********************************************************************************************
    // setTitle()
    //***********************************************************************************************
    protected void setTitle(String deviceName, String serialOrAddress) {

        if (deviceName == null) {
            deviceName = "TH100A";
        }
        String title = (serialOrAddress != null) ? deviceName + BleServiceCallback.SEPARATOR + serialOrAddress : deviceName;
        titleText.setText(title);
        return;

    } // end setTitle()

    //***********************************************************************************************
    // formatRtc()
    //***********************************************************************************************
    protected String formatRtc(byte[] bytes) {

        String rtcStr = "";

        // Check current RTC time...
        if (bytes.length >= 6) {
            // Only bytes 3..5 are shown, each as two BCD digits: {.., 0x09, 0x41, 0x07} gives
            // "09:41:07". A nibble above 9 prints as two digits, so 0x1A gives "110". An array
            // shorter than 6 bytes blanks the text.
            String hr = String.format(Locale.US, "%d%d", (byte) ((bytes[3] >> 4) & 0x0F), (byte) (bytes[3] & 0x0F));
            String min = String.format(Locale.US, "%d%d", (byte) ((bytes[4] >> 4) & 0x0F), (byte) (bytes[4] & 0x0F));
            String sec = String.format(Locale.US, "%d%d", (byte) ((bytes[5] >> 4) & 0x0F), (byte) (bytes[5] & 0x0F));
            rtcStr = String.format(Locale.US, "%s:%s:%s", hr, min, sec);
        }

        // Update the rtc status with bytes read from RTC...
        rtcText.setText(rtcStr);

        return rtcStr;

    } // end formatRtc()

    //***********************************************************************************************
    // startRtcTimer()
    //***********************************************************************************************
    protected void startRtcTimer() {

        // Each tick is a one-shot task 1000 ms ahead that schedules the next one, so at most one
        // tick is pending. The null check keeps a second call from starting a parallel clock.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Update the timer values...
                    synchronized (rtcLock) {
                        int hour = ((rtcBytes[3] >> 4) & 0x0F) * 10 + (rtcBytes[3] & 0x0F);
                        int min = ((rtcBytes[4] >> 4) & 0x0F) * 10 + (rtcBytes[4] & 0x0F);
                        int sec = ((rtcBytes[5] >> 4) & 0x0F) * 10 + (rtcBytes[5] & 0x0F);
                        // Adds one second with carry, so 12:34:59 becomes 12:35:00 and 23:59:59
                        // wraps to 00:00:00. Bytes 0..2 are left unchanged on the wrap.
                        if (sec < 59) {
                            sec = sec + 1;
                        } else if (min < 59) {
                            min = min + 1;
                            sec = 0;
                        } else if (hour < 23) {
                            hour = hour + 1;
                            min = 0;
                            sec = 0;
                        } else {
                            hour = 0;
                            min = 0;
                            sec = 0;
                        }

                        // Update the internal bytes for the next time round...
                        rtcBytes[3] = (byte) (((byte) (hour / 10) << 4) + (byte) (hour % 10));
                        rtcBytes[4] = (byte) (((byte) (min / 10) << 4) + (byte) (min % 10));
                        rtcBytes[5] = (byte) (((byte) (sec / 10) << 4) + (byte) (sec % 10));
                    }
                    // The tick runs on the Timer thread, so the text update is posted to the UI
                    // thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (rtcLock) {
                                formatRtc(rtcBytes);
                            }
                        }
                    });

                    // Clear the finished timer task...
                    cancelTimer();

                    // Only attempt to reread the RTC value once every 60 secs...
                    secondCounter = (secondCounter < 60) ? secondCounter + 1 : 1;
                    // secondCounter cycles 1..60 and returns to 1 on every 60th tick. Only on that
                    // tick is the RTC read from the device; on the others the clock is advanced
                    // locally. cancelTimer above only clears timerTask, so the startRtcTimer call
                    // below passes its null check.
                    if (secondCounter == 1) {
                        if (checkServiceConnected("aURC")) {

                            // Set state variables...
                            autoReadFlag = true;
                            // autoReadFlag hides the Reading overlay for this one read. No tick is
                            // scheduled on this path; readRtcResponse restarts the timer when the
                            // read succeeds.
                            readingInProgress = false;
                            deviceReadType = 2;

                            // Send BLE RTC read request...
                            bleService.readRtc();
                        }
                    } else {

                        // Wait another 1 second for next RTC update...
                        startRtcTimer();
                    }
                }
            };

            // A java.util.Timer cannot schedule once cancelled. shutdownService cancels it, and
            // only resetState creates a new one.
            timer.schedule(timerTask, 1000);
        }

        return;

    } // end startRtcTimer()

    //***********************************************************************************************
    // formatMdy()
    //***********************************************************************************************
    private String formatMdy(byte[] bytes) {

        String mdyStr = "";
        // Bytes 0..2 are BCD month, day and year: {0x12, 0x31, 0x24} gives "12/31/24". A shorter
        // array throws inside the try, and an empty string is returned.
        try {

            // Assemble MDY date string...
            mdyStr = String.format(Locale.US, "%d%d", (byte) ((bytes[0] >> 4) & 0x0F), (byte) (bytes[0] & 0x0F)) + "/" +
                    String.format(Locale.US, "%d%d", (byte) ((bytes[1] >> 4) & 0x0F), (byte) (bytes[1] & 0x0F)) + "/" +
                    String.format(Locale.US, "%d%d", (byte) ((bytes[2] >> 4) & 0x0F), (byte) (bytes[2] & 0x0F));
        } catch (Exception ex) {
            Log.e(TAG, "EXCEPTION: tMDYSA ", ex);
        }

        return mdyStr;

    } // end formatMdy()

    //***********************************************************************************************
    // formatHm()
    //***********************************************************************************************
    private String formatHm(byte[] bytes) {

        String hmStr = "";
        // Bytes 0..1 are BCD hour and minute: {0x07, 0x30} gives "07:30".
        try {

            // Assemble HM time string...
            hmStr = String.format(Locale.US, "%d%d", (byte) ((bytes[0] >> 4) & 0x0F), (byte) (bytes[0] & 0x0F)) + ":" +
                    String.format(Locale.US, "%d%d", (byte) ((bytes[1] >> 4) & 0x0F), (byte) (bytes[1] & 0x0F));
        } catch (Exception ex) {
            Log.e(TAG, "EXCEPTION: tMDYSA ", ex);
        }

        return hmStr;

    } // end formatHm()

    //***********************************************************************************************
    // showDeviceSettings() - Given the start date, stop date, start time, stop time, on/off cycle
    //     times assemble and update user interface.
    //***********************************************************************************************
    protected String showDeviceSettings(byte[] startDate, byte[] stopDate, byte[] startTime, byte[] stopTime,
                                        byte[] onCycle, byte[] offCycle) {

        // Get each date and time string, the last one updated is returned...
        String currentStr = "";

        // Only update the fields when not in edit mode...
        if (!editMode) {
            // A null or short array leaves its field untouched, which lets each per-property
            // reader update just one field. Each updated field goes back to gray because it now
            // matches the device.
            if (startDate != null && startDate.length >= 3) {
                currentStr = formatMdy(startDate);
                startDateEdit.setText(currentStr);
                startDateEdit.setBackgroundColor(colorLightGray);
            }
            if (stopDate != null && stopDate.length >= 3) {
                currentStr = formatMdy(stopDate);
                stopDateEdit.setText(currentStr);
                stopDateEdit.setBackgroundColor(colorLightGray);
            }
            if (startTime != null && startTime.length >= 2) {
                currentStr = formatHm(startTime);
                startTimeEdit.setText(currentStr);
                startTimeEdit.setBackgroundColor(colorLightGray);
            }
            if (stopTime != null && stopTime.length >= 2) {
                currentStr = formatHm(stopTime);
                stopTimeEdit.setText(currentStr);
                stopTimeEdit.setBackgroundColor(colorLightGray);
            }
            if (onCycle != null && onCycle.length >= 3) {
                int interval = 0;
                // The three bytes are read big-endian. {0x01, 0x02, 0x03} gives 65536 + 512 + 3 =
                // 66051, and the largest value is 16777215. The 0xFF masks keep bytes of 0x80 and
                // above from turning negative.
                interval = (onCycle[0] & 0xFF) * 65536 + (onCycle[1] & 0xFF) * 256 + (onCycle[2] & 0xFF);
                currentStr = String.format(Locale.US, "%d", interval);
                onCycleEdit.setText(currentStr);
                onCycleEdit.setBackgroundColor(colorLightGray);
            }
            if (offCycle != null && offCycle.length >= 3) {
                int interval = 0;
                interval = (offCycle[0] & 0xFF) * 65536 + (offCycle[1] & 0xFF) * 256 + (offCycle[2] & 0xFF);
                currentStr = String.format(Locale.US, "%d", interval);
                offCycleEdit.setText(currentStr);
                offCycleEdit.setBackgroundColor(colorLightGray);
            }
        }

        return currentStr;

    } // end showDeviceSettings()

    //***********************************************************************************************
    // updateBattery()
    //***********************************************************************************************
    protected void updateBattery(int value) {

        // Get battery icon and percentage text based off of value read from hardware...
        int icon = R.drawable.battery_empty;
        // The bands are: above 87 full, 67..87 three quarters, 37..66 half, 17..36 one quarter,
        // below 17 empty. 0x25 is the '%' character, so 75 shows as "75%".
        if (value > 87) {
            icon = R.drawable.battery_full;
        } else if (value >= 67) {
            icon = R.drawable.battery_3q;
        } else if (value >= 37) {
            icon = R.drawable.battery_2q;
        } else if (value >= 17) {
            icon = R.drawable.battery_1q;
        }

        // Update battery icon and percentage...
        try {
            batteryImage.setImageDrawable(getDrawable(icon));
            String pct = String.format(Locale.US, "%d%c", value, 0x25);
            batteryText.setText(pct);
        } catch (NullPointerException | IllegalFormatException ex) {
            Log.e(TAG, "uBC EXCEPTION ", ex);
        }

        return;

    } // end updateBattery()

    //***********************************************************************************************
    // showConnectIcon()
    //***********************************************************************************************
    protected void showConnectIcon(boolean isConnected) {

        // just bring correct icon to front...
        if (isConnected) {
            bleConnectImage.bringToFront();
        } else {
            bleDisconnectImage.bringToFront();
        }
        return;

    } // end showConnectIcon()

    //***********************************************************************************************
    // showNightLatchIcon()
    //***********************************************************************************************
    protected void showNightLatchIcon(int value) {

        // just bring correct night latch icon to front...
        if (value == 1) {
            nightLatchOnImage.bringToFront();
        } else {
            nightLatchOffImage.bringToFront();
        }
        return;

    } // end showNightLatchIcon()

    //***********************************************************************************************
    // hideKeyboard()
    //***********************************************************************************************
    protected void hideKeyboard() {

        // Hide the virtual keyboard...
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        //If no view is currently focused then create a new one just so we can grab a window token
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return;

    } // end hideKeyboard()

    //***********************************************************************************************
    // showKeyboard()
    //***********************************************************************************************
    protected void showKeyboard() {

        // Show the virtual keyboard...
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return;

    } // end showKeyboard()

    //***********************************************************************************************
    // stopBleService()
    //***********************************************************************************************
    protected void stopBleService() {

        // Stop the BluetoothLeService...
        boolean bleStopped = stopService(new Intent(context, BluetoothLeService.class));
        Log.d(TAG, "stopBluetoothLeService result=" + bleStopped);
        return;

    } // end stopBleService()


    //******************************************************************************************
    // Bluetooth Service Event Method Implementation/Invocation...
    //******************************************************************************************
    //******************************************************************************************
    // connectNextDevice() - Connect to next device return -1 if unable to otherwise device count.
    //******************************************************************************************
    protected int connectNextDevice(int idx) {

        // Returns the scan list size when a connection was started and -1 otherwise: no service,
        // null list, index out of range, null device or null address. The count is returned rather
        // than the index, so callers treat any positive value as success.
        Log.d(TAG, "doNextDeviceConnect deviceIdx=" + idx);

        // At end of scan starts the next connection attempts...
        int retval = -1;
        String address = null;
        BleDeviceConfig mcmDevice = null;
        if (checkServiceConnected("dNDC")) {

            // Get current MCM devices...
            ArrayList<BleDeviceConfig> mcmDevices = bleService.getScanResults().getDevices();
            if (mcmDevices != null) {

                // Attempt to connect to next or first device...
                if (idx >= 0 && idx < mcmDevices.size()) {

                    // If have current connection disconnect and connect...
                    mcmDevice = mcmDevices.get(idx);
                    if (mcmDevice != null) {
                        address = mcmDevice.getAddress();
                        if (address != null) {

                            // Reset settings fields, start device name title with temporary name...
                            resetSettings();
                            setTitle("TH100A", null);

                            // Start bluetooth process...
                            connectedAddress = address;
                            // connectedAddress is set before connect because the callbacks look
                            // the device up by it (names, serial numbers, titles).
                            bleService.connect(connectedAddress);

                            // Update next device index...
                            retval = mcmDevices.size();
                        } else {
                            Log.e(TAG, "ERROR: dNDC address is null for "
                                    + mcmDevice.getName() + "...cannot start connection");
                        }
                    } else {
                        Log.e(TAG, "ERROR: dNDC MCM device is null...cannot start connection");
                    }
                } else {
                    Log.w(TAG, "WARNING: dNDC connect index is out of range...cannot start next connection"
                            + "  idx=" + idx + " size=" + mcmDevices.size());
                }
            } else {
                Log.e(TAG, "ERROR: dNDC MCM devices list is null...cannot start connection");
            }
        }

        return retval;
    } // end connectNextDevice()

    //******************************************************************************************
    // connectDevice() - Connect to the device given the mac-address or serial-number.
    //******************************************************************************************
    protected void connectDevice(String name) {

        // Attempt to connect to next or first device...
        if (checkServiceConnected("dDC")) {

            // Map name to lookup address...
            String address = null;
            // name is a choice string (name plus separator plus serial or address).
            // getSerialOrAddress maps it to the lookup key. Scanned devices are searched first,
            // and the cache only when the device was not seen in this scan. deviceIndex is not
            // changed here.
            String snOrAddr = bleService.getSerialOrAddress(name);
            BleDeviceConfig mcmDevice = bleService.findScannedDevice(snOrAddr);
            if (mcmDevice == null) {
                // Get address from cache is existing device not scanned...
                mcmDevice = bleService.findCachedDevice(snOrAddr);
            }
            address = (mcmDevice != null && mcmDevice.getAddress() != null) ? mcmDevice.getAddress() : null;
            if (address != null) {

                //Reset settings fields, start device name title with temporary name...
                resetSettings();
                setTitle("TH100A", null);

                // Start bluetooth process...
                connectedAddress = address;
                bleService.connect(connectedAddress);
            } else {
                Log.d(TAG, "ERROR dDC cannot connect to device=" + name
                        + " mcmDevice=" + mcmDevice + " address=" + address
                        + " snOrAddr=" + snOrAddr);
            }
        }

        return;

    } // end connectDevice()

    //******************************************************************************************
    // connectScannedDevice() - Connect to next scanned device.
    //******************************************************************************************
    protected int connectScannedDevice(int idx) {

        // A result of 0 or less means nothing was connected, and the user is told the scan found
        // no device.
        int deviceCnt = connectNextDevice(idx);

        // Inform user if there are no device(s) to connect to...
        if (deviceCnt <= 0) {
            Log.w(TAG,
                    "WARNING: dSC..."
                            + "Bluetooth scan completed without finding any devices to connect to");
            showErrorMessage(
                    "Bluetooth scan completed without finding any devices to connect to");
        }

        return deviceCnt;

    } // end connectScannedDevice()

    //******************************************************************************************
    // processReadResponse() - Handle processing of read responses here...
    //******************************************************************************************
    private int processReadResponse(String responseStr) {

        // Process read responses...
        int retval = 43;
        // The read chain runs in this order: serial number (1), then the RTC write sequence, then
        // battery (3), RTC (2), start date (4), stop date (5), start time (6), stop time (7), on
        // cycle (8), off cycle (9) and night latch (10). Each case handles the response for the
        // current type and sets the type that requestNextRead will ask for next. onRead asks again
        // only while readingInProgress is still true and the result is 42, so any other result
        // ends the chain at that step.
        switch (deviceReadType) {

            // After the serial number the chain passes to the RTC write. setDeviceRtcTime runs
            // whatever readSerialResponse returned. deviceReadType is cleared first, so no read is
            // requested until continueAfterRtcWrite starts the battery read once the RTC write
            // finishes.
            case 1:
                retval = readSerialResponse(responseStr);

                // Continue with setting the RTC time...
                deviceReadType = 0;
                setDeviceRtcTime();
                break;

            // This case is reached from the full chain (after battery) and from the once-a-minute
            // read in startRtcTimer. That timer read sets readingInProgress false, so onRead stops
            // after this case and only the RTC is refreshed. In the full chain the next read is
            // the start date.
            case 2:
                retval = readRtcResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 4;
                break;

            case 3:
                retval = readBatteryResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 2;
                break;

            case 4:
                retval = readStartDateResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 5;
                break;

            case 5:
                retval = readStopDateResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 6;
                break;

            case 6:
                retval = readStartTimeResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 7;
                break;

            case 7:
                retval = readStopTimeResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 8;
                break;

            case 8:
                retval = readOnCycleResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 9;
                break;

            case 9:
                retval = readOffCycleResponse(responseStr);

                // Set next device property to read from hardware...
                deviceReadType = 10;
                break;

            // Clearing readingInProgress is what ends the chain: onRead then sets deviceReadType
            // to 0 instead of requesting another read.
            case 10:
                retval = readNightLatchResponse(responseStr);

                // Last property read...
                readingInProgress = false;
                deviceReadType = 0;
                hideProgress();
                break;

            default:
                Log.e(TAG, "ERROR: dBRC Unknown device read type=" + deviceReadType);
                readingInProgress = false;
                deviceReadType = 0;
                break;
        }

        return retval;

    } // end processReadResponse()

    //******************************************************************************************
    // requestNextRead() - Once the current read was successful request next device read.
    //******************************************************************************************
    private void requestNextRead() {

        // Get next device read value...
        if (checkServiceConnected("dBNR")) {

            // Process signaled response...
            switch (deviceReadType) {
                case 1:

                    // Send BLE read request...
                    bleService.readSerialNumber();
                    break;

                case 2:

                    // Send BLE read request...
                    bleService.readRtc();
                    break;

                case 3:

                    // Send BLE read request...
                    bleService.readBattery();
                    break;

                case 4:

                    // Send BLE read request...
                    bleService.readStartDate();
                    break;

                case 5:

                    // Send BLE read request...
                    bleService.readStopDate();
                    break;

                case 6:

                    // Send BLE read request...
                    bleService.readStartTime();
                    break;

                case 7:

                    // Send BLE read request...
                    bleService.readStopTime();
                    break;

                case 8:

                    // Send BLE read request...
                    bleService.readOnCycle();
                    break;

                case 9:

                    // Send BLE read request...
                    bleService.readOffCycle();
                    break;

                case 10:

                    // Send BLE read request...
                    bleService.readNightLatch();
                    break;

                default:
                    Log.w(TAG, "WARNING: dBNR Unknown device read type=" + deviceReadType);
            }
        }

        return;

    } // end requestNextRead()

    //******************************************************************************************
    // readDeviceResponse() - Abstracts out all handling of device resposes.
    //******************************************************************************************
    private byte[] readDeviceResponse(String responseStr, GattCharacteristicDef cmd, String tag, String label) {

        // Initialize values...
        byte[] bytes = null;
        String deviceName = null;

        try {

            // Validate the device response command...
            String responseCmd = BleDataUtils.parseUuidFromDataString(responseStr);
            if (responseCmd != null) {
                if (cmd != null && responseCmd.equals(cmd.getCharacteristicUuid())) {

                    // Get and proces the data part of the response...
                    bytes = BleDataUtils.parseDataFromDataString(responseStr, responseCmd);
                    if (bytes != null && bytes.length > 0) {

                        // Inform user of read status...
                        deviceName = (checkServiceConnected(tag)) ?
                                bleService.getDeviceName(connectedAddress) : null;
                        Log.i(TAG, "INFO: " + tag + " device name=" + deviceName + " addr=" + connectedAddress);

                    } else {
                        Log.e(TAG, "ERROR: " + tag + " data returned is null or empty for " + label + ": " + responseCmd);
                    }
                } else {
                    bytes = null;
                    Log.e(TAG, "ERROR: " + tag + " read data not for " + label + ": " + responseCmd);
                }
            } else {
                bytes = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "EXCEPTION: " + tag, ex);
        }

        return bytes;

    } // end readDeviceResponse()

    //******************************************************************************************
    // readSerialResponse()
    //******************************************************************************************
    private int readSerialResponse(String responseStr) {

        // Process read serial number response...
        int retval = 42;
        if (checkServiceConnected("dBRSNC")) {
            String deviceName = bleService.getDeviceName(connectedAddress);
            String serialNumber = bleService.getSerialNumber(connectedAddress);
            // No serial number is known yet for this address, so it is taken from the response. If
            // that fails, the title shows the address instead and 43 is returned.
            if (serialNumber == null) {

                // May just have added a device, no serial number so add one...
                if (bleService.addSerialNumber(responseStr, connectedAddress)) {

                    // If have been able to add a serial number to an existing device...
                    serialNumber = bleService.getSerialNumber(connectedAddress);
                    setTitle(deviceName, serialNumber);

                    Log.i(TAG, "INFO: dBRSNC2 device name=" + deviceName + " addr=" + connectedAddress
                            + " sn=" + serialNumber);
                } else {

                    // Set device title to address as cannot read serial number...
                    setTitle(deviceName, connectedAddress);
                    Log.e(TAG, "ERROR: dBRSNC could not set MCM device serial number addr=" + connectedAddress);
                    retval = 43;
                }
            } else {

                // Set device title to serial number...
                setTitle(deviceName, serialNumber);
                Log.i(TAG, "INFO: dBRSNC1 device name=" + deviceName + " addr=" + connectedAddress + " sn=" + serialNumber);
            }
        } else {

            // Something failed communicating with BLE process...
            retval = 43;
        }

        return retval;

    } // end readSerialResponse()

    //******************************************************************************************
    // readBatteryResponse()
    //******************************************************************************************
    private int readBatteryResponse(String responseStr) {

        // Process read response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.batteryPercent, "dBRBC", "battery level");
        // The battery level is the first data byte. As a signed Java byte, values above 127 arrive
        // negative and show the empty icon.
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            updateBattery(bytes[0]);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBRBC batLvl=" + bytes[0]);
        }

        return retval;

    } // end readBatteryResponse()

    //******************************************************************************************
    // readNightLatchResponse()
    //******************************************************************************************
    private int readNightLatchResponse(String responseStr) {

        // Process read night latch response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.nightLatch, "dBRNLC", "night latch");
        if (bytes != null && bytes.length > 0) {

            // Update screen and the state Set writes back...
            nightLatchState = bytes[0];
            showNightLatchIcon(bytes[0]);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBRNLC nitelatch=" + bytes[0]);
        }

        return retval;

    } // end readNightLatchResponse()

    //******************************************************************************************
    // readRtcResponse()
    //******************************************************************************************
    private int readRtcResponse(String responseStr) {

        // Process read RTC response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.rtcTimeRead, "dBRRTC", "RTC time");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String rtcStr = formatRtc(bytes);

            // Inform user...
            retval = 42;
            // formatRtc needs at least 6 bytes and rtcBytes holds 6, so an RTC response is
            // expected to be exactly 6 bytes. The copy is locked against the Timer thread.
            synchronized (rtcLock) {
                System.arraycopy(bytes, 0, rtcBytes, 0, bytes.length);
            }
            // Restarts the local one-second clock from the device value. This is also how ticking
            // resumes after the once-a-minute read.
            startRtcTimer();
            Log.i(TAG, "INFO: dBRRTC RTC time=" + rtcStr);
        }

        return retval;

    } // end readRtcResponse()

    //******************************************************************************************
    // readStartDateResponse()
    //******************************************************************************************
    private int readStartDateResponse(String responseStr) {

        // Process read start date response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.startDate, "dBRStDC", "start date");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String start = showDeviceSettings(bytes, null, null, null, null, null);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBRStDC start date=" + start);
        }
        return retval;

    } // end readStartDateResponse()

    //******************************************************************************************
    // readStopDateResponse()
    //******************************************************************************************
    private int readStopDateResponse(String responseStr) {

        // Process read stop date response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.stopDate, "dBRSpDC", "stop date");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String stopStr = showDeviceSettings(null, bytes, null, null, null, null);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBRSpDC stop date=" + stopStr);
        }

        return retval;

    } // end readStopDateResponse()

    //******************************************************************************************
    // readStartTimeResponse()
    //******************************************************************************************
    private int readStartTimeResponse(String responseStr) {

        // Process read start time response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.startTime, "dBRStTC", "start time");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String startStr = showDeviceSettings(null, null, bytes, null, null, null);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBRStTC start time=" + startStr);
        }

        return retval;

    } // end readStartTimeResponse()

    //******************************************************************************************
    // readStopTimeResponse()
    //******************************************************************************************
    private int readStopTimeResponse(String responseStr) {

        // Process read stop time response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.stopTime, "dBRSpTC", "stop time");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String stopStr = showDeviceSettings(null, null, null, bytes, null, null);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBRSpTC stop time=" + stopStr);
        }

        return retval;

    } // end readStopTimeResponse()

    //******************************************************************************************
    // readOnCycleResponse()
    //******************************************************************************************
    private int readOnCycleResponse(String responseStr) {

        // Process read on cycle response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.onCycle, "dBROnCC", "on cycle");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String onStr = showDeviceSettings(null, null, null, null, bytes, null);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBROnCC on cycle=" + onStr);
        }

        return retval;

    } // end readOnCycleResponse()

    //******************************************************************************************
    // readOffCycleResponse()
    //******************************************************************************************
    private int readOffCycleResponse(String responseStr) {

        // Process read off cycle response...
        int retval = 43;

        // Check response returned...
        byte[] bytes = readDeviceResponse(responseStr, BleDeviceConfig.offCycle, "dBROffCC", "on off");
        if (bytes != null && bytes.length > 0) {

            // Update screen...
            String stopStr = showDeviceSettings(null, null, null, null, null, bytes);

            // Inform user...
            retval = 42;
            Log.i(TAG, "INFO: dBROffCC off cycle=" + stopStr);
        }

        return retval;

    } // end readOffCycleResponse()

    //******************************************************************************************
    // continueAfterRtcWrite() - After the RTC write either read the device or connect the next one.
    //******************************************************************************************
    private void continueAfterRtcWrite() {

        // Without a device index start reading the device properties...
        if (deviceIndex < 0) {

            // Start the read sequence with the battery level...
            if (checkServiceConnected("dBWC")) {
                // A direct connection goes straight to the property reads, starting with the
                // battery level.
                readingInProgress = true;
                deviceReadType = 3;
                bleService.readBattery();
            }
        } else {

            // Try the next device, if none left read the device properties...
            int deviceCnt = connectNextDevice(++deviceIndex);
            // deviceIndex is -1 after a direct connection. It is 0 or more only while the code
            // walks the scan list after an automatic connect. The pre-increment above moves to the
            // next scanned device each time an RTC write completes. connectNextDevice returns -1
            // once the index passes the end of the list, and only then are properties read.
            if (deviceCnt < 0) {
                deviceIndex = -1;

                // Start the read sequence with the battery level...
                if (checkServiceConnected("dBWC")) {
                    readingInProgress = true;
                    deviceReadType = 3;
                    bleService.readBattery();
                }
            } else {
                // A new connection was started, so no read is pending. onConnected or onDiscovered
                // for that device starts its own serial number read.
                readingInProgress = false;
                deviceReadType = 0;
            }
        }
        return;

    } // end continueAfterRtcWrite()

    //******************************************************************************************
    // processWriteResponse() - Handle processing of write responses here...
    //******************************************************************************************
    private int processWriteResponse(String responseStr) {

        // Process write response...
        int retval = 63;
        // There are three write chains. The RTC chain writes the flag (1), then the time (2). The
        // property chain runs from start date (4) through night latch (10). Sync (3) is a single
        // write. Each case sets the type that requestNextWrite sends next. onWrite continues only
        // while writingInProgress is true and the result is 62.
        switch (deviceWriteType) {

            case 1:
                retval = writeRtcFlagResponse(responseStr);

                // Now reset RTC time on device and restart timer...
                if (rtcState == 0) {
                    // rtcState 0 means only the flag has been written. Moving to 2 makes the next
                    // response count as the time write in case 2.
                    deviceWriteType = 2;
                    rtcState = 2;
                } else {
                    // Should never get here since no second RTC flag write...
                    writingInProgress = false;
                    deviceWriteType = 0;
                    rtcState = 0;
                    rtcUpdated = true;
                    Log.e(TAG, "ERROR: dBWC illegal state BLE Writing RTC=" + rtcState);
                }
                break;

            case 2:
                retval = writeRtcTimeResponse(responseStr);

                // RTC time written so finish the RTC write...
                if (rtcState == 2) {
                    // writingInProgress is cleared before continueAfterRtcWrite. onWrite checks it
                    // after this method returns, so the write chain ends instead of sending
                    // another write while the reads start.
                    writingInProgress = false;
                    deviceWriteType = 0;
                    rtcState = 0;
                    rtcUpdated = true;

                    // Continue with the device reads or the next device...
                    continueAfterRtcWrite();
                }
                break;

            case 3:
                retval = writeSyncResponse(responseStr);

                // Once sync response returned to normal view if not read operation...
                writingInProgress = false;
                // syncHardware starts with writingInProgress false, so this one response always
                // ends the sync.
                deviceWriteType = 0;
                hideProgress();
                break;

            case 4:
                retval = writeStartDateResponse(responseStr);

                // Write next device property to write to hardware...
                deviceWriteType = 5;
                break;

            case 5:
                retval = writeStopDateResponse(responseStr);

                // Write next device property to write to hardware...
                deviceWriteType = 6;
                break;

            case 6:
                retval = writeStartTimeResponse(responseStr);

                // Write next device property to write hardware...
                deviceWriteType = 7;
                break;

            case 7:
                retval = writeStopTimeResponse(responseStr);

                // Write next device property to write hardware...
                deviceWriteType = 8;
                break;

            case 8:
                retval = writeOnCycleResponse(responseStr);

                // Write next device property to write hardware...
                deviceWriteType = 9;
                break;

            case 9:
                retval = writeOffCycleResponse(responseStr);

                // Write next device property to write hardware...
                deviceWriteType = 10;
                break;

            case 10:
                retval = writeNightLatchResponse(responseStr);

                // Once night latch response returned to normal view...
                writingInProgress = false;
                // This is the last property write. writingInProgress was cleared just above, so
                // onWrite stops the chain.
                deviceWriteType = 0;
                hideProgress();
                break;

            default:
                Log.e(TAG, "ERROR: dBWC Unknown device write type=" + deviceWriteType);
                writingInProgress = false;
                deviceWriteType = 0;
                break;
        }

        return retval;

    } // end processWriteResponse()

    //******************************************************************************************
    // requestNextWrite() - Once the current write was successful request next device write.
    //******************************************************************************************
    private void requestNextWrite() {

        // Get next device write value...
        if (checkServiceConnected("dBNW")) {

            // Process signaled response...
            String dataStr = null;
            // Each case sends the value for the deviceWriteType that processWriteResponse just
            // set. Text fields are read when the write is sent.
            switch (deviceWriteType) {
                case 1:

                    // Write RTC flag to hardware...
                    int flag = (rtcState == 2) ? 0 : 1;
                    bleService.writeRtcFlag(flag);
                    break;

                case 2:

                    // Write RTC time to hardware...
                    bleService.writeRtcTime("00:00:00:00:00:00", 500);
                    break;

                case 4:

                    // Write start date to hardware...
                    dataStr = startDateEdit.getText().toString();
                    bleService.writeStartDate(dataStr);
                    break;

                case 5:

                    // Write stop date to hardware...
                    dataStr = stopDateEdit.getText().toString();
                    bleService.writeStopDate(dataStr);
                    break;

                case 6:

                    // Write start time to hardware...
                    dataStr = startTimeEdit.getText().toString();
                    bleService.writeStartTime(dataStr);
                    break;

                case 7:

                    // Write stop time to hardware...
                    dataStr = stopTimeEdit.getText().toString();
                    bleService.writeStopTime(dataStr);
                    break;

                case 8:

                    // Write on cycle to hardware...
                    dataStr = onCycleEdit.getText().toString();
                    // If the text no longer parses, no write is issued for this step.
                    try {
                        bleService.writeOnCycle(Integer.parseInt(dataStr));
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "EXCEPTION: dBNW writing on cycle='" + dataStr + "'", ex);
                    }
                    break;

                case 9:

                    // Write off cycle to hardware...
                    dataStr = offCycleEdit.getText().toString();
                    try {
                        bleService.writeOffCycle(Integer.parseInt(dataStr));
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "EXCEPTION: dBNW writing off cycle='" + dataStr + "'", ex);
                    }
                    break;

                case 10:

                    // Write night latch to hardware...
                    bleService.writeNightLatch(nightLatchState);
                    break;

                case 3:

                    // Sync the hardware...
                    bleService.writeSync(1);
                    break;

                default:
                    Log.e(TAG, "ERROR: dBNW Unknown device write type=" + deviceWriteType);
            }
        }

        return;

    } // end requestNextWrite()

    //******************************************************************************************
    // checkWriteResponse()
    //******************************************************************************************
    private int checkWriteResponse(String responseStr, GattCharacteristicDef cmd, String tag, String label) {

        // Initialize the response and device write command objects...
        int retval = 63;
        String responseCmd = null;

        // Check response returned...
        try {
            // Returns 62 only when the response command matches the expected one and carries data.
            // Anything else leaves 63, which onWrite treats as the end of the chain.
            responseCmd = BleDataUtils.parseUuidFromDataString(responseStr);
            if (responseCmd != null) {
                if (cmd != null && responseCmd.equals(cmd.getCharacteristicUuid())) {

                    // Get and proces the data part of the response...
                    byte[] bytes = BleDataUtils.parseDataFromDataString(responseStr, responseCmd);
                    if (bytes != null && bytes.length > 0) {

                        // Set is OK writing state and get device name (for logging)...
                        String deviceName = null;
                        retval = 62;

                        // Inform user of write status...
                        deviceName = (checkServiceConnected(tag)) ?
                                bleService.getDeviceName(connectedAddress) : null;
                        Log.i(TAG, "INFO: " + tag + " device name=" + deviceName + " addr=" + connectedAddress
                                + " " + label + " data=" + responseStr);
                    } else {
                        Log.e(TAG, "ERROR: " + tag + " data returned is null or empty for " + label + ": " + responseCmd);
                    }
                } else {
                    Log.e(TAG, "ERROR: " + tag + " write data not for " + label + ": " + responseCmd);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "EXCEPTION: " + tag, ex);
        }

        return retval;

    } // end checkWriteResponse()

    //******************************************************************************************
    // writeRtcFlagResponse()
    //******************************************************************************************
    private int writeRtcFlagResponse(String responseStr) {

        // Process write RTC flag response...
        return checkWriteResponse(responseStr, BleDeviceConfig.rtcFlag, "dBWRFC", "RTC-flag");

    } // end writeRtcFlagResponse()

    //******************************************************************************************
    // writeRtcTimeResponse()
    //******************************************************************************************
    private int writeRtcTimeResponse(String responseStr) {

        // Process write RTC time response...
        return checkWriteResponse(responseStr, BleDeviceConfig.rtcTimeWrite, "dBWRTC", "RTC-time");

    } // end writeRtcTimeResponse()

    //******************************************************************************************
    // writeSyncResponse()
    //******************************************************************************************
    private int writeSyncResponse(String responseStr) {

        // Process write sync response...
        return checkWriteResponse(responseStr, BleDeviceConfig.syncFlag, "dBWSC", "sync");

    } // end writeSyncResponse()

    //******************************************************************************************
    // writeStartDateResponse()
    //******************************************************************************************
    private int writeStartDateResponse(String responseStr) {

        // Process write start date response...
        int retval = checkWriteResponse(responseStr, BleDeviceConfig.startDate, "dBWStDC", "start-date");
        if (retval == 62) {

            // On successful write set start date field background color back to gray...
            startDateEdit.setBackgroundColor(colorLightGray);
        }

        return retval;

    } // end writeStartDateResponse()

    //******************************************************************************************
    // writeStopDateResponse()
    //******************************************************************************************
    private int writeStopDateResponse(String responseStr) {

        // Process write stop date response...
        int retval = checkWriteResponse(responseStr, BleDeviceConfig.stopDate, "dBWSpDC", "stop-date");
        if (retval == 62) {

            // On successful write set stop date field background color back to gray...
            stopDateEdit.setBackgroundColor(colorLightGray);
        }

        return retval;

    } // end writeStopDateResponse()

    //******************************************************************************************
    // writeStartTimeResponse()
    //******************************************************************************************
    private int writeStartTimeResponse(String responseStr) {

        // Process write start time response...
        int retval = checkWriteResponse(responseStr, BleDeviceConfig.startTime, "dBWStTC", "start-time");
        if (retval == 62) {

            // On successful write set start time field background color back to gray...
            startTimeEdit.setBackgroundColor(colorLightGray);
        }

        return retval;

    } // end writeStartTimeResponse()

    //******************************************************************************************
    // writeStopTimeResponse()
    //******************************************************************************************
    private int writeStopTimeResponse(String responseStr) {

        // Process write stop time response...
        int retval = checkWriteResponse(responseStr, BleDeviceConfig.stopTime, "dBWSpTC", "stop-time");
        if (retval == 62) {
            stopTimeEdit.setBackgroundColor(colorLightGray);
        }

        return retval;

    } // end writeStopTimeResponse()

    //******************************************************************************************
    // writeOnCycleResponse()
    //******************************************************************************************
    private int writeOnCycleResponse(String responseStr) {

        // Process write on cycle response...
        int retval = checkWriteResponse(responseStr, BleDeviceConfig.onCycle, "dBWOnCC", "on-cycle-time");
        if (retval == 62) {

            // On successful write set on cycle field background color back to gray...
            onCycleEdit.setBackgroundColor(colorLightGray);
        }

        return retval;

    } // end writeOnCycleResponse()

    //******************************************************************************************
    // writeOffCycleResponse()
    //******************************************************************************************
    private int writeOffCycleResponse(String responseStr) {

        // Process write off cycle response...
        int retval = checkWriteResponse(responseStr, BleDeviceConfig.offCycle, "dBWOffCC", "off-cycle-time");
        if (retval == 62) {

            // On successful write set off cycle field background color back to gray...
            offCycleEdit.setBackgroundColor(colorLightGray);
        }

        return retval;

    } // end writeOffCycleResponse()

    //******************************************************************************************
    // writeNightLatchResponse()
    //******************************************************************************************
    private int writeNightLatchResponse(String responseStr) {

        // Process write night latch response...
        return checkWriteResponse(responseStr, BleDeviceConfig.nightLatch, "dBWNLC", "night-latch");

    } // end writeNightLatchResponse()

    //******************************************************************************************
    // saveScannedDevices() - Save off the scanned devices...
    //******************************************************************************************
    protected void saveScannedDevices() {

        // Clear the stored devices then store the scanned ones...
        SharedPreferences pref = getSharedPreferences("bleServicePrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        if (prefEditor != null) {
            try {
                // Clears keys LAST_SCAN_DEVICES0..9 before writing. Entries are stored under their
                // scan-list index, so a skipped device leaves a gap in the numbering.
                for (int i = 0; i < 10; i++) {
                    String pastDevice = pref.getString("LAST_SCAN_DEVICES" + i, null);
                    if (pastDevice != null) {
                        prefEditor.remove("LAST_SCAN_DEVICES" + i);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "EXCEPTION: sDL clearing device list", ex);
            }

            // Get the devices scanned from the BT device list....
            if (checkServiceConnected("sDL")) {
                ArrayList<BleDeviceConfig> mcmDevices = bleService.getScanResults().getDevices();
                if (mcmDevices != null && mcmDevices.size() > 0) {
                    String name = null;
                    String address = null;
                    String serNumber = null;
                    BleDeviceConfig mcmDevice = null;
                    try {
                        for (int i = 0; i < mcmDevices.size(); i++) {
                            mcmDevice = mcmDevices.get(i);
                            if (mcmDevice != null) {
                                name = mcmDevice.getName();
                                address = mcmDevice.getAddress();
                                serNumber = bleService.getSerialNumber(address);
                                // A device is not stored if it has no name, or if it has neither a
                                // serial number nor an address.
                                if (name != null) {
                                    if (serNumber != null) {
                                        name += BleServiceCallback.SEPARATOR + serNumber;
                                        prefEditor.putString("LAST_SCAN_DEVICES" + i, name);
                                    } else if (address != null) {
                                        // Add address (i.e. non-serial number device)...
                                        name += BleServiceCallback.SEPARATOR + address;
                                        prefEditor.putString("LAST_SCAN_DEVICES" + i, name);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "EXCEPTION: sDL storing device list", ex);
                    }
                } else {
                    Log.w(TAG,
                            "WARNING: sDL..."
                                    + "Not storing device list since there are no scanned devices");
                }
            }
            // apply saves asynchronously, and the removals and new entries are committed together.
            prefEditor.apply();
        }
        return;

    } // end saveScannedDevices()

    //******************************************************************************************
    // checkLocationPermission()...
    //******************************************************************************************
    protected boolean checkLocationPermission() {

        // Check for location permissions...
        boolean permissionRequested = false;

        String appName = getResources().getString(R.string.app_name);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Location Permission");
        alertDialog.setMessage(appName + " needs location permissions. Please grant this permission for continued use.");
        alertDialog.setNegativeButton(android.R.string.no, null);

        // From Android 6.0 (M) on, coarse location is a runtime permission. Below that it is
        // granted at install, so only whether a location provider is on is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        String arr[] = {Manifest.permission.ACCESS_COARSE_LOCATION};
                        // Request code 1 is the one handled in onRequestPermissionsResult.
                        requestPermissions(arr, 1);
                    }
                });
                alertDialog.show();
                // true tells onResume to hold off binding the BLE service.
                permissionRequested = true;
            }

            // Write debug statement...
            Log.d(TAG, "cFLP >= Marshmallow show=" + permissionRequested);
        } else {

            // Ask to enable location when neither provider is enabled...
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean enabledGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean enabledNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!enabledGPS && !enabledNetwork) {

                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                alertDialog.show();
                permissionRequested = true;
            }

            // Write debug statement...
            Log.d(TAG, "cFLP <= Lollipop show=" + permissionRequested);
        }

        return permissionRequested;

    } // end checkLocationPermission()

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // An empty result (cancelled request) counts as not granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                } else {
                    // On denial the app's system settings page is opened so the permission can be
                    // granted there.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }

                break;
            }
        }
    }


    //***********************************************************************************************
    // onActivityResult() - Intent/Activity has completed so process results as needed...
    //***********************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Take action as needed based off of the request code
        try {
            // Request codes used here: 51 for message dialogs, 53 for device selection, 2 for the
            // Bluetooth configuration activity. Any exception is logged and not rethrown.
            switch (requestCode) {

                case 51:

                    // Get the result of the interactive dialog...
                    if (resultCode == RESULT_OK && data != null) {

                        // Confirm the selection...
                        Log.d(TAG, "oAR OK selected rc=" + requestCode + " msg=" + dialogMessageType);
                        // OK counts only when the dialog returns Action=true. Otherwise no action
                        // is taken for any type, and the type is still reset below.
                        if (data.getBooleanExtra("Action", false)) {

                            // Process menu selection...
                            if (dialogMessageType == 1) {

                                exitApplication();
                            } else if (dialogMessageType == 2) {

                                // Sync the hardware...
                                syncHardware();
                            } else if (dialogMessageType == 3) {
                                // Nothing to be done yet for error dialog type...
                            } else if (dialogMessageType == 4) {
                                if (checkServiceConnected("oAR-reconnect")) {

                                    // If connected restart from run state 40 else connect again...
                                    if (bleService.connectionState == 22) {
                                        // connectionState 22 is the value this class treats as
                                        // connected (see onScanTimeout). setRunState(40, ...) is
                                        // the same call onConnected makes to continue with
                                        // discovery, which leads to a fresh read of the device.
                                        bleService.setRunState(40, 0, 0,
                                                null, null);
                                    } else {

                                        // Reconnect to the exact same device...
                                        bleService.connect(connectedAddress);
                                    }
                                }
                            }
                        }
                    } else {

                        // Cancel dialog...
                        Log.d(TAG, "oAR cancel selected rc=" + requestCode + " msg=" + dialogMessageType);
                        if (dialogMessageType == 1) {
                        } else if (dialogMessageType == 2) {
                        } else if (dialogMessageType == 3) {
                        } else if (dialogMessageType == 4) {
                        }
                    }

                    // Clear the dialog type to default...
                    dialogMessageType = 0;
                    break;

                // selectionPending is cleared at the end of this case whether or not a device was
                // chosen, so onPause can release BLE again.
                case 53:
                    if (resultCode == RESULT_OK && data != null) {

                        // Get selected items and convert to string...
                        String[] selections = data.getStringArrayExtra("Selections");
                        if (selections != null && selections.length > 0) {
                            try {
                                String name = selections[0];
                                // The choice text is built the same way setTitle builds the title.
                                // When the two are equal, the user picked the current device, and
                                // a reconnect prompt replaces the new connection while it is
                                // connected.
                                if (name != null) {

                                    // Connect to the selected device...
                                    if (checkServiceConnected("oAR-connect")) {

                                        // Only connect if not already the current device...
                                        if (!titleText.getText().toString().trim().equals(name)) {
                                            connectDevice(name);
                                        } else {

                                            // If already connected ask to re-read else connect...
                                            if (bleService.connectionState == 22) {
                                                showReconnectPrompt();
                                            } else {
                                                connectDevice(name);
                                            }
                                        }
                                    }

                                    Log.d(TAG, "oAR Selected Device:" + name);
                                    Toast.makeText(context, "Selected Device:" + name, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Selection has completed...
                    selectionPending = 0;
                    break;

                case 2:
                // Results for codes 2 and 10001 are consumed without action.
                case 10001:
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "oAR ERROR (" + requestCode + ") - " + ex.getMessage());
        }

        return;

    } // end onActivityResult()

    //***********************************************************************************************
    // showProgress() - Show the progress while the BLE Task is busy... see equivalent hideProgress()
    // param = timeout (in msec) or 0 for default
    //***********************************************************************************************
    protected void showProgress(String text, long timeout) {

        // Show on screen progress...see hideProgress()
        if (progressOverlay != null) {
            Log.d(TAG, "sPO progress show");
            // Set before the overlay shows, so onPause treats the overlay as busy and keeps BLE
            // running.
            progressVisible = 1;
            progressOverlay.showProgress(text);

            // Always remove any pending progress handler runnable before posting another one...
            if (progressTimeout != null) {
                handler.removeCallbacks(progressTimeout);
                progressTimeout = null;
            }

            // Start the timeout for progress overlay to limit deadlock...
            timeout = (timeout <= 0) ? 2 * bleTimeout : timeout;
            // A timeout of 0 or less means the default, twice bleTimeout: 2 * 10000 =
            // 20000 ms. The timeout hides the overlay if no hideProgress call comes first. Each
            // call restarts it.
            progressTimeout = new ProgressTimeoutTask();
            handler.postDelayed(progressTimeout, timeout);
        }

        return;

    } // end showProgress()

    //***********************************************************************************************
    // hideProgress() - Hide the progress after the BLE Task is finished... see equivalent showProgress()
    //***********************************************************************************************
    protected void hideProgress() {

        // Cleared even when there is no overlay, so a stale flag cannot block onPause.
        progressVisible = 0;
        if (progressOverlay != null) {
            Log.d(TAG, "hPO progress hide");
            progressOverlay.hideProgress();
            // Always remove any pending progress handler runnable...
            if (progressTimeout != null) {
                handler.removeCallbacks(progressTimeout);
                progressTimeout = null;
            }
        }

        return;

    } // end hideProgress()

    //***********************************************************************************************
    // showErrorMessage()
    //***********************************************************************************************
    protected void showErrorMessage(String errorMsg) {

        // Show error message...
        if (errorMsg != null) {
            dialogMessageType = 3;
            // Error dialogs share request code 51 with the prompts, and type 3 makes OK do
            // nothing. A null message shows nothing and leaves dialogMessageType unchanged. A
            // later error replaces the type of a prompt still open.
            MessageLauncher.showMessageForResult(context, activity, errorMsg,
                    "OK", "Cancel", false,
                    51);
        }
        return;

    } // end showErrorMessage()

    //******************************************************************************************
    // exitApplication()...
    //******************************************************************************************
    protected void exitApplication() {

        // Runs on its own thread so the wait below does not block the UI thread. Every view call
        // is posted back with runOnUiThread, and shutdownService runs on this thread.
        Thread exitThread = new Thread(new Runnable() {
            public void run() {

                // Exit this application safely shutdown BLE service...
                Log.i(TAG, "Exiting application...");

                // Exit delay in msecs (30 loops of 100 msecs)...
                final long exitDelay = 30L * 100L;
                // The wait is 30 * 100 = 3000 ms for the service to wind down. The overlay timeout
                // is twice that, 6000 ms, so the overlay is not hidden before the final hide
                // below.
                try {

                    // Show the progress overlay during this process...
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress("Exiting", 2 * exitDelay);
                        }
                    });

                    // Shutdown BLE scanning and bluetooth service...
                    shutdownService();

                    // Wait for the exit delay...
                    for (int timeout = 0; timeout < exitDelay; timeout += 100) {
                        Thread.sleep(100);
                    }

                    // Force progress overlay off...and close this application on UI thread...
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // finishAndRemoveTask also removes the task from the recent apps list.
                            finishAndRemoveTask();
                        }
                    });
                } catch (Exception ex) {
                }
            }
        });

        // Start the thread to ensure exit as clean as possible...
        exitThread.start();
        return;

    } // end exitApplication()

    //******************************************************************************************
    // shutdownService()...
    //******************************************************************************************
    void shutdownService() {

        // Shutdown the timer...
        cancelTimer();
        // Cancelling the Timer ends its thread. startRtcTimer cannot schedule again until
        // resetState makes a new Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Unbind BLE service if bound...
        if (bleService != null && bleService.bound) {
            // Unbind comes before stopService. A bound service keeps running until its clients
            // unbind.
            bleService.unbind(context);
        }

        // Stop the BluetoothLeService...
        stopBleService();

        // Remove the BLE service object...
        bleService = null;

        return;

    } // end shutdownService()

    //***********************************************************************************************
    // Inner helper classes and support methods...
    //***********************************************************************************************
    //***********************************************************************************************
    // checkServiceConnected()
    //***********************************************************************************************
    protected boolean checkServiceConnected(String btTag) {

        // True only means the bleService object exists. It does not check the binding or a device
        // connection. btTag only labels the log line.
        if (bleService != null) {
            return true;
        }
        Log.e(TAG, "vBSC ERROR invalid Bluetooth Service Connection object - " + btTag);
        return false;

    } // end checkServiceConnected()

    //******************************************************************************************
    // Progress timeout runner (started and canceled in showProgress() and hideProgress() resp.)...
    //******************************************************************************************
    private class ProgressTimeoutTask implements Runnable {

        @Override
        public void run() {

            // The task is posted on handler, which runs on the UI thread. The check skips the hide
            // when the overlay is already hidden.
            if (progressVisible != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "POWT run...hiding progress overlay");
                        hideProgress();
                    }
                });
            }
        }
    }

    //***********************************************************************************************
    // Bluetooth Service callback connect/disconnect event handlers...
    //***********************************************************************************************
    private class BleServiceEvents extends BleServiceCallback {

        //******************************************************************************************
        // BLE service connected...
        //******************************************************************************************
        @Override
        protected void onBleServiceConnected() {

            // With autoConnectEnabled false, no scan is started when the service connects.
            if (autoConnectEnabled) {
                Log.i(TAG, "oSC2 BLE service connected initializing...");

                // Initialize the BLE service...
                boolean scanInitialized = bleService.initialize();
                rtcUpdated = false;

                // Start the scan with a timeout when initialized...
                int scanDelay = (scanInitialized) ? 1000 : -1;
                startScan(scanDelay);
            }

            return;

        } // end onBleServiceConnected()

        //******************************************************************************************
        // BLE service disconnected...
        //******************************************************************************************
        @Override
        protected void onBleServiceDisconnected() {

            // BLE service disconnected from this activity...
            Log.i(TAG, "oSD2 BLE service disconnected");

            // Reset configuration
            setTitle("TH100A", null);

            return;

        } // end onBleServiceDisconnected()

        //******************************************************************************************
        // Connection start...
        //******************************************************************************************
        @Override
        protected void onConnectStart() {

            // Reconnect to the current address when requested else reset the title...
            if (reconnectRequested) {
                reconnect(connectedAddress);
            } else {
                setTitle("TH100A", null);
            }

            return;

        } // end onConnectStart()

        //******************************************************************************************
        // Disconnect of a connected device started...
        //******************************************************************************************
        @Override
        protected void onConnectedDisconnectStart() {

            // Always set title back to initial state and hide progress overlay
            hideProgress();
            setTitle("TH100A", null);
            showConnectIcon(false);
            attachActivity(activity);

            return;

        } // end onConnectedDisconnectStart()

        //******************************************************************************************
        // Scan start...
        //******************************************************************************************
        @Override
        protected void onScanStart() {

            showProgress("Scanning", 0);
            // The local clock stops during a scan and restarts only after a later RTC read.
            cancelTimer();
            setTitle("TH100A", null);
            showConnectIcon(false);
            return;

        } // end onScanStart()

        //******************************************************************************************
        // Scanned device start...
        //******************************************************************************************
        @Override
        protected void onScanDeviceStart() {

            // Nothing to do here...
            return;

        } // end onScanDeviceStart()

        //******************************************************************************************
        // Scanned device added...
        //******************************************************************************************
        @Override
        protected void onScanDeviceStop(int deviceCount) {

            // Add scanned device to status information update...
            ArrayList<BleDeviceConfig> mcmDevices = getScanResults().getDevices();
            if (mcmDevices != null && mcmDevices.size() > 0) {
                BleDeviceConfig device = mcmDevices.get(mcmDevices.size() - 1);
                String status = "Scan add: "
                        + device.getName()
                        + " " + device.getAddress();
                onRunStatus(status);
            }

            // Set the initial device after first scanned device added...
            if (deviceCount == 1) {

                // Only connect when enabled...
                if (autoConnectEnabled) {

                    // Connect to the first scanned device...
                    deviceIndex = 0;
                    // Only the first scanned device (deviceCount 1) triggers an automatic connect.
                    // deviceIndex 0 starts the walk through the scan list that continueAfterRtcWrite
                    // continues after each RTC write.
                    deviceCount = connectScannedDevice(deviceIndex);
                    if (deviceCount <= 0) {
                        // No connection was started, so the Scanning overlay is hidden here.
                        hideProgress();
                    }
                } else {
                    hideProgress();
                }
            }
            return;

        } // end onScanDeviceStop()

        //******************************************************************************************
        // Scan stop...
        //******************************************************************************************
        @Override
        protected void onScanStop() {

            hideProgress();
            showConnectIcon(false);
            return;

        } // end onScanStop()

        //******************************************************************************************
        // Scan timeout...
        //******************************************************************************************
        @Override
        protected void onScanTimeout() {

            if (connectionState == 22) {
                // The scan ended with a device connected (12), else it timed out (13).
                scanState = 12;
                String name = getDeviceName(connectedAddress);
                onRunStatus("Connected to " + name);
            } else {
                scanState = 13;
                onRunStatus("Scan timeout");

                // Only connect when enabled...
                if (autoConnectEnabled) {

                    // Connect to the first scanned device...
                    deviceIndex = 0;
                    int deviceCnt = connectScannedDevice(deviceIndex);
                    if (deviceCnt <= 0) {
                        hideProgress();
                    }
                } else {
                    hideProgress();
                }
            }
            return;

        } // end onScanTimeout()

        //******************************************************************************************
        // Connecting...
        //******************************************************************************************
        @Override
        protected void onConnecting() {

            showProgress("Connecting", 0);
            showConnectIcon(false);
            return;

        } // end onConnecting()

        //******************************************************************************************
        // Connected...
        //******************************************************************************************
        @Override
        protected void onConnected() {

            String   name = getDeviceName(connectedAddress);
            onRunStatus("Connect complete to " + name);
            // The title shows the address until readSerialResponse replaces it with the serial
            // number.
            setTitle(name, connectedAddress);
            showConnectIcon(true);
            // discoverAfterConnect chooses between running discovery first, with reads starting in
            // onDiscovered, and reading right away.
            if (BluetoothLeService.discoverAfterConnect) {
                if (autoConnectEnabled) {
                    // Continue with the discovery process...
                    setRunState(40, 0, 0, null, null);
                } else {
                    Log.i(TAG, "INFO: oBCCS aCL disabled not performing discovery process for " + connectedAddress);
                }
            } else {
                Log.i(TAG, "INFO: oBCCS dAC disabled starting device read process for " + connectedAddress);

                // Skip reading a device with serial number "13"...
                String serNumber = getSerialNumber(connectedAddress);
                if (serNumber != null && serNumber.equals("13")) {
                    Log.i(TAG, "INFO: oBCCS device addr=" + connectedAddress + " sn=" + serNumber);
                } else {

                    // Start by reading the serial number of the device...
                    readingInProgress = true;
                    // Type 1 with readingInProgress true starts the read chain in
                    // processReadResponse.
                    deviceReadType = 1;
                    readSerialNumber();
                }
            }
            return;

        } // end onConnected()

        //******************************************************************************************
        // Connect error...
        //******************************************************************************************
        @Override
        protected void onConnectError() {

            hideProgress();
            showConnectIcon(false);
            showErrorMessage("Bluetooth Connect Error");
            return;

        } // end onConnectError()

        //******************************************************************************************
        // Disconnect start...
        //******************************************************************************************
        @Override
        protected void onDisconnectStart() {

            showProgress("Disconnecting", 0);
            // The local clock stops with the connection and restarts only after a later RTC read.
            cancelTimer();
            showConnectIcon(false);
            return;

        } // end onDisconnectStart()

        //******************************************************************************************
        // Disconnected...
        //******************************************************************************************
        @Override
        protected void onDisconnected() {

            cancelTimer();
            showConnectIcon(false);
            hideProgress();
            return;

        } // end onDisconnected()

        //******************************************************************************************
        // Disconnect error...
        //******************************************************************************************
        @Override
        protected void onDisconnectError() {

            // Stop the timer and hide progress...
            cancelTimer();
            showConnectIcon(false);
            hideProgress();

            // Show disconnect error message...
            String errorMsg = getErrorMessage(connectedAddress);
            showErrorMessage(errorMsg);
            onRunStatus("");

            return;

        } // end onDisconnectError()

        //******************************************************************************************
        // Discovery start...
        //******************************************************************************************
        @Override
        protected void onDiscoverStart() {

            showProgress("Discovering", 0);
            return;

        } // end onDiscoverStart()

        //******************************************************************************************
        // Discovery complete...
        //******************************************************************************************
        @Override
        protected void onDiscovered() {

            // Read device properties after discovery is completed...
            onRunStatus("Discovery complete for " + getDeviceName(connectedAddress));

            // Skip reading a device with serial number "13"...
            String serNumber = getSerialNumber(connectedAddress);
            if (serNumber != null && serNumber.equals("13")) {
                Log.i(TAG, "INFO: oBDCS device addr=" + connectedAddress + " sn=" + serNumber);
            } else {

                // Start by reading the serial number of the device...
                readingInProgress = true;
                // Type 1 with readingInProgress true starts the read chain, which continues with
                // the RTC write and then the property reads.
                deviceReadType = 1;
                readSerialNumber();
            }
            return;

        } // end onDiscovered()

        //******************************************************************************************
        // Discovery error...
        //******************************************************************************************
        @Override
        protected void onDiscoverError() {

            hideProgress();
            showErrorMessage("Bluetooth Discover Error");
            return;

        } // end onDiscoverError()

        //******************************************************************************************
        // Read start...
        //******************************************************************************************
        @Override
        protected void onReadStart() {

            // Present progress overlay unless this is an automatic RTC read...
            if (!autoReadFlag) {
                showProgress("Reading", 0);
            }

            // autoReadFlag is one-shot: it hides the overlay for a single read and is cleared
            // here.
            autoReadFlag = false;

            return;

        } // end onReadStart()

        //******************************************************************************************
        // Read response...
        //******************************************************************************************
        @Override
        protected int onRead(String responseStr) {

            // Process the response and update the read type...
            int retval = processReadResponse(responseStr);

            // Request next read using deviceReadType on connectedAddress...
            if (readingInProgress && retval == 42) {
                requestNextRead();
            } else {
                // A result other than 42, or a finished chain, sets the read type to 0, so a late
                // response falls into the default case of processReadResponse.
                deviceReadType = 0;
            }
            return retval;

        } // end onRead()

        //******************************************************************************************
        // Read error...
        //******************************************************************************************
        @Override
        protected void onReadError(String responseStr) {

            hideProgress();
            showErrorMessage(responseStr);
            return;

        } // end onReadError()

        //******************************************************************************************
        // Set date start...
        //******************************************************************************************
        @Override
        protected void onSetDateStart() {

            showProgress("Setting", 0);
            return;

        } // end onSetDateStart()

        //******************************************************************************************
        // Get date start...
        //******************************************************************************************
        @Override
        protected void onGetDateStart() {

            // Intentionally here...
            return;

        } // end onGetDateStart()

        //******************************************************************************************
        // Date written...
        //******************************************************************************************
        @Override
        protected void onDateWritten(String deviceAddress) {

            // Nothing to do here...
            return;

        } // end onDateWritten()

        //******************************************************************************************
        // Date write error...
        //******************************************************************************************
        @Override
        protected void onDateWriteError(String responseStr) {

            // Assure to hide progress on write errors...
            hideProgress();
            return;

        } // end onDateWriteError()

        //******************************************************************************************
        // Write start...
        //******************************************************************************************
        @Override
        protected void onWriteStart() {

            if (!silentWrite) {
                showProgress("Writing", 0);
            }
            // silentWrite is one-shot, like autoReadFlag for reads.
            silentWrite = false;
            return;

        } // end onWriteStart()

        //******************************************************************************************
        // Write response...
        //******************************************************************************************
        @Override
        protected int onWrite(String responseStr) {

            // Process the response and update the write type...
            int retval = processWriteResponse(responseStr);

            // Request next write using deviceWriteType on connectedAddress...
            if (writingInProgress && retval == 62) {
                requestNextWrite();
            } else {
                // A result other than 62, or a finished chain, sets the write type to 0, so a late
                // response falls into the default case of processWriteResponse.
                deviceWriteType = 0;
            }
            return retval;

        } // end onWrite()

        //******************************************************************************************
        // Write error...
        //******************************************************************************************
        @Override
        protected void onWriteError(String responseStr) {

            // Assure progress is hidden and dump error message screen...
            hideProgress();
            showErrorMessage(responseStr);

            return;

        } // end onWriteError()

        //******************************************************************************************
        // Run status update...
        //******************************************************************************************
        @Override
        protected void onRunStatus(String status) {

            // Show run status in main activity view
            if (showStatus) {
                statusText.setText(status);
            }

            return;

        } // end onRunStatus()

        //******************************************************************************************
        // Bluetooth error...
        // param = requestErrorCode (determines type of Bluetooth error i.e. state transition)...
        // param = errorStateCode (determines what the Bluetooth error was caused by)...
        // param = showPopup (when true the error is also shown to the user)...
        //******************************************************************************************
        @Override
        protected void onBluetoothError(int requestErrorCode, int errorStateCode, boolean showPopup) {

            String   deviceMsg = getRequestErrorText(requestErrorCode);
            String   errorMsg = getErrorStateText(errorStateCode);
            String   gattMsg = getGattErrorText(errorStateCode);

            // Error type based on the error state code...
            String errorMsgType = "ERROR: ";
            // Error states 100002 and 100003 are labelled as warnings, and every other code as an
            // error. The label only changes the text; the overlay is hidden in every case.
            switch (errorStateCode) {
                case 100002:
                    errorMsgType = "WARNING: ";
                    break;
                case 100003:
                    errorMsgType = "WARNING: ";
                    break;

                // All other error code types are reported as errors...
                default:
                    errorMsgType = "ERROR: ";
                    break;
            }

            // Create error message for pop-up error dialog to user interface...
            if (showPopup) {
                String userMsg = errorMsgType + deviceMsg;
                // An error state of 0 adds no second line to the user message.
                if (errorStateCode != 0) {
                    userMsg += "\n" + errorMsg;
                }
                showErrorMessage(userMsg);
            }

            // Create detailed error message for logging...
            String debugMsg = "BLE " + errorMsgType + deviceMsg + " - " + errorMsg;
            if (gattMsg != null) {
                debugMsg += " GATT ERROR: " + gattMsg;
            }

            Log.e(TAG, debugMsg);

            // Hide progress...
            hideProgress();

            return;
        } // end onBluetoothError()

    } // end BleServiceEvents

} // end JrMainActivity
