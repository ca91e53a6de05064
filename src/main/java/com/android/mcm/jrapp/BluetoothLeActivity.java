package com.android.mcm.jrapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.mcm.com.jrapp.R;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;
import com.android.mcm.interrupterconfig.utils.MessageLauncher;
import com.android.mcm.jrapp.ble.BluetoothLeService;
import com.android.mcm.jrapp.ble.BleServiceCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Screen for scanning BLE devices, picking one to connect to, and setting scan timeout, expected
 * device count and connect-last. It also walks through scanned devices to read each one's serial
 * number and relabel its list entry.
 */
public class BluetoothLeActivity extends Activity {

	/** Flag indicating if this activity is in foreground or not. */
	public static boolean activityResumed = false;
	
	// =================== Constants =======================================================================================

	protected final static String TAG = BluetoothLeActivity.class.getSimpleName();

	// =================== Variables =======================================================================================

	/** Context for this application. */
	protected Context context = null;
	/** Activity reference for this class. */
	protected Activity activity = null;
	/** Connection handle for Bluetooth service. */
	protected ConnectionHandler connectionHandler = null;
	/** Flag indicates if Bluetooth service is connected and ready. */
	protected boolean serviceReady = false;
	/** The assigned Bluetooth Low Energy device address to attempt a connection for. */
	protected String lastConnectAddress = null;
	/** Flag indicates if user has last connect flags enabled or not. */
	protected boolean connectLast = true;
	/** Current selected list item index. */
	protected int selectedIndex = -1;
	/** Flag indicates if a BLE scan is in progress. */
	protected boolean scanning = false;
	/** The number of milliseconds before a scan attempt times-out. */
	protected long scanTimeoutMs = 10000L;
	/** The number of expected BLE devices to discovered during scans. */
	protected long scanDeviceCount = 1L;
	/** Progress overlay for Bluetooth hardware processes. */
	private ProgressOverlay progressOverlay = null;

	// =================== Protected variables ==============================================================================

	protected TextView titleView = null;			// title header for activity
	protected TextView statusView = null;			// device status text field
	protected EditText scanTimeoutEdit = null;		// scan timeout config field
	protected EditText scanDevicesEdit = null;		// scan devices config field
	protected ImageView goButton = null;			// start BLE scan
	protected ImageView stopButton = null;			// stop BLE scan
	protected ImageView okButton = null;			// apply settings and finish
	protected CheckBox connectLastCheckBox = null;	// check box config field
	protected ListView deviceList = null;			// device list to select from
	private ArrayAdapter<String> deviceAdapter = null;
	private String[] defaultItems = {"empty"};
	/**
	 * This list backs deviceAdapter, so adapter changes such as clear, add, insert and remove act
	 * on it.
	 */
	ArrayList<String> deviceItems = new ArrayList<String>(Arrays.asList(defaultItems));
	private int highlightColor = 0;
	private int normalColor = 0;

	// =================== View Component Implementation ====================================================================

	/**
	 * Listener called when the BluetoothLeActivity has completed the create. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ble_config);
		Log.d(TAG, "onCreate");
		context = this;
		activity = this;
		
		// Setup view references
		titleView = (TextView) findViewById(R.id.textTitle);
		titleView.setTextColor(getResources().getColor(R.color.white));
		statusView = (TextView) findViewById(R.id.textStatus);
		statusView.setTextColor(getResources().getColor(R.color.white));
		statusView.setText("");
		scanTimeoutEdit = (EditText) findViewById(R.id.editScanTimeout);
		scanDevicesEdit = (EditText) findViewById(R.id.editScanDevices);
		connectLastCheckBox = (CheckBox) findViewById(R.id.checkConnectLast);
		connectLastCheckBox.setOnClickListener(connectLastClickListener);
		goButton = (ImageView) findViewById(R.id.imageGo);
		goButton.setOnClickListener(goClickListener);
		stopButton = (ImageView) findViewById(R.id.imageStop);
		stopButton.setOnClickListener(stopClickListener);
		okButton = (ImageView) findViewById(R.id.imageOK);
		okButton.setOnClickListener(okClickListener);
		
		// Create BLE device list
		deviceList = (ListView) findViewById(android.R.id.list);
		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 
				android.R.id.text1, deviceItems);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(itemClickListener);
		// This removes the "empty" placeholder before the saved entries are loaded.
		deviceAdapter.clear();
		// Connect-last defaults to true when no flag has been stored yet.
		connectLast = BluetoothLeService.hasLastDeviceFlag(context)?BluetoothLeService.isLastDeviceFlagSet(context):true;
		lastConnectAddress = BluetoothLeService.getLastScanAddress(context);
		// The stored timeout is in seconds, e.g. 10 becomes 10000 ms.
		scanTimeoutMs = BluetoothLeService.getScanTimeout(context) * 1000;
		scanDeviceCount = BluetoothLeService.getExpectedDevices(context);
		loadDeviceList();
		
		// Complete loading views components
		initViews();
		connectionHandler = new ConnectionHandler();
		// The handler is initialised before the service is bound.
		serviceReady = connectionHandler.init(context);
		
		// Setup the Bluetooth service connection
		connectionHandler.bindService(context);
	}

	/**
	 * Listener used when the device configuration has changed. 
	 */
	@Override
	public void onConfigurationChanged(Configuration cfg) {
		
		super.onConfigurationChanged(cfg);
	}

	/**
	 * Listener for when the BluetoothLeActivity is resumed
	 */
	@Override
	protected void onResume() {

		super.onResume();
		activityResumed = true;
		Log.d(TAG, "onResume");
	}

	/**
	 * Listener for when the BluetoothLeActivity is paused
	 */
	@Override
	public void onPause() {

		super.onPause();
		Log.d(TAG, "onPause");
		// Saving on every pause keeps the last connected address for the next onCreate.
		BluetoothLeService.saveLastScanAddress(context, lastConnectAddress);
		activityResumed = false;
	}

	/**
	 * Listener for when the BluetoothLeActivity is destroyed
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.d(TAG, "onDestroy");
		hideProgress();
		if (isServiceConnected("oD")) {
			
			// The handler is released before it is unbound.
			connectionHandler.release();			
			if (connectionHandler.serviceBound) {
				
				// Ok to disconnect from the Bluetooth Service
				connectionHandler.unbindService(context);
			}
		}
		// From here on isServiceConnected returns false, including for any polling thread still
		// running.
		connectionHandler = null;
		progressOverlay = null;
	}

	/**
	 * Completes settting up the Module UI views
	 */
	protected void initViews() {
		
		// Locale.US keeps ASCII digits, which Long.parseLong in applySettings reads back.
		scanTimeoutEdit.setText(String.format(Locale.US, "%d", scanTimeoutMs/1000L));
		scanDevicesEdit.setText(String.format(Locale.US, "%d", scanDeviceCount));
		connectLastCheckBox.setChecked(connectLast);
		connectLastCheckBox.requestFocus();
		
		if (progressOverlay == null) { progressOverlay = new ProgressOverlay(this); hideProgress(); }
		highlightColor = getResources().getColor(R.color.lightsteelblue);
		normalColor = getResources().getColor(R.color.lightgray);
	}

	/**
	 * Applies the user settings to the Bluetooth Service.
	 */
	private void applySettings() {
		
		try {
			
			// A parse failure gives 0, which the range check below resets to 1.
			scanDeviceCount = Long.parseLong(scanDevicesEdit.getText().toString());
		} catch (NumberFormatException e) {
			
			// Invalid entry, reset to the default below
			scanDeviceCount = 0;
		}
		if (scanDeviceCount < 1 || scanDeviceCount > 10) {
			
			scanDeviceCount = 1;
			Toast.makeText(getApplicationContext(), "Scan Device Count range is 1 to 10", Toast.LENGTH_LONG).show();
		}
		
		try {
			
			// The field holds whole seconds, e.g. 25 becomes 25000 ms. A parse failure gives 0,
			// which the range check below replaces.
			scanTimeoutMs = Long.parseLong(scanTimeoutEdit.getText().toString()) * 1000;
		} catch (NumberFormatException e) {
			
			// Invalid entry, reset to the default below
			scanTimeoutMs = 0;
		}
		// Only 1 to 30 whole seconds pass this check. 0 or 31 seconds resets the value to 10000
		// ms.
		if (scanTimeoutMs < 1 || scanTimeoutMs > 30000) {
			
			scanTimeoutMs = 10000;
			Toast.makeText(getApplicationContext(), "Scan Timeout range is 1 to 30 secs", Toast.LENGTH_LONG).show();
		}
		
		// When called from the scan button, the list was just cleared, so this also empties the
		// saved device slots.
		saveDeviceList();
		BluetoothLeService.getInstance().setExpectedDevices((int)scanDeviceCount);
		// The service receives milliseconds while the preference stores seconds. onCreate
		// multiplies the stored value by 1000 when loading.
		BluetoothLeService.getInstance().setScanTimeout((int)scanTimeoutMs);
		BluetoothLeService.saveExpectedDevices(context, (int)scanDeviceCount);
		BluetoothLeService.saveScanTimeout(context, (int)(scanTimeoutMs/1000));		
	}

	/**
	 * Method to hide the soft keyboard.
	 */
	protected void hideKeyboard() {
			
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		// getCurrentFocus can return null, and a new View stands in so the call does not
		// dereference null.
		if (view == null) view = new View(activity);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Starts or stops activity buttons when a scan is in progress. 
	 * 
	 * @param flag If true then start scanning, otherwise stop scanning.
	 */
	protected void setScanning(boolean flag) {
		
		if (flag) {
			
			goButton.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			okButton.setEnabled(false);
		} else {
			
			goButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			okButton.setEnabled(true);
		}
	}

	/**
	 * Updates the list colors for devices when available. 
	 * 
	 * @param flag If true then device list colors are updated, otherwise clears all the device colors in the UI.
	 */
	protected void updateDeviceColors(boolean flag) {
		
		if (flag) {
			
			if (lastConnectAddress != null) {
				
				if (isServiceConnected("uDL")) {
					
					// This walks the child views currently laid out; child n shows the adapter item
					// at the first visible position plus n.
					for (int n=0; n < deviceList.getChildCount(); n++) {
						
						String deviceRef = deviceList.getItemAtPosition(deviceList.getFirstVisiblePosition() + n).toString();
						String deviceAddr = connectionHandler.extractValue(deviceRef);
						BleDeviceConfig device = connectionHandler.getDeviceByAddress(deviceAddr);
						// Entries renamed by applySerialNumber carry a serial number instead of an
						// address, so lookup falls back to the serial.
						if (device == null) device = connectionHandler.getDeviceBySerial(deviceAddr);
						String refAddr = (device != null && device.getAddress() != null) ? device.getAddress():null;
						if (refAddr != null) {
							
							// Only the device whose address matches the last connected address is
							// highlighted.
							int backColor = refAddr.equals(lastConnectAddress)?highlightColor:normalColor;
							deviceList.getChildAt(n).setBackgroundColor(backColor);
						}
					}
				}
			} else {
				
				Log.e(TAG, "uDL...last connect addr is null");
			}
		} else {
			
			for (int n=0; n < deviceList.getChildCount(); n++)
				deviceList.getChildAt(n).setBackgroundColor(normalColor);
		}
	}

	/**
	 * Assigns the serial number of the MCM device at the specified physical address. 
	 * 
	 * @param deviceAddr The physical address of the MCM device.
	 * @return Returns true if assigned serial number, otherwise false.
	 */
	protected boolean applySerialNumber(String deviceAddr) {
		
		Log.d(TAG, "uDLIUSN...for device addr: " + deviceAddr);
		if (isServiceConnected("uDLIUSN")) {
			
			BleDeviceConfig device = connectionHandler.getDeviceByAddress(deviceAddr);
			if (device != null) {
				
				// Update the device entry in the list to identify it with the MCM Module serial number
				String oldDevice = device.getName() + ConnectionHandler.SEPARATOR + deviceAddr;
				String testSn = connectionHandler.getSerialNumber(deviceAddr);
				String newDevice = device.getName() + ConnectionHandler.SEPARATOR + testSn;
				boolean updateEntry = false;
				for (int x = 0; x < deviceAdapter.getCount(); x++) {
					
					String desc = deviceAdapter.getItem(x);
					if (desc != null) {
						
						if (desc.equals(oldDevice)) {
							
							updateEntry = true;
							Log.d(TAG, "uDLIUSN...setting SN: " + testSn);
							// Simulation mode accepts only "13", and otherwise at least 5
							// characters are needed. A rejected serial leaves the list unchanged
							// and returns false.
							if (testSn != null && ((BleDeviceConfig.simulationMode && testSn.equals("13")) || (!BleDeviceConfig.simulationMode && testSn.length()>=5))) {
								
								// The entry is replaced at the same position x, so list order
								// stays the same as scan order.
								deviceAdapter.remove(oldDevice);
								deviceAdapter.insert(newDevice, x);
							} else {
								
								Log.e(TAG, "uDLIUSN...bad serial number for device addr: " + deviceAddr + " sn=" + testSn + " item=" + x);
								return false;
							}
							break;
							
						} else if (desc.equals(newDevice)) {
							
							updateEntry = true;
							Log.d(TAG, "uDLIUSN...device SN: " + testSn + " already set");
							break;
						}
					}
				}
				// This is false when no list entry matches either form.
				return updateEntry;
			}
		}
		return false;
	}

	/**
	 * Sets up a handler and a runnable to watch for a Service state change process to complete. Displays a progress
	 * indicator while the state change is in progress.
	 * 
	 * @param state The Service state that this service should watch for. 	
	 * @param maxTries The maximum number of times to watch for a state change to complete.
	 * @param delayInterval The delay in between retries.
	 * @param forceHide If true then the progress is always remove once the process is complete.
	 */
	protected void waitForStateChange(final int state, final int maxTries, final int delayInterval, final boolean forceHide) {
		
		String label = null;
		// Only these state values have a label. Any other value logs an error and starts no
		// polling thread.
		if (state == 21) label = "Connecting";
		else if (state == 23) label = "Disconnecting";
		else if (state == 11) label = "Scanning";
		else if (state == 31) label = "Discovering";
		else if (state == 41) label = "Reading";
		else if (state == 61) label = "Writing";
		if (label != null) {
			
			if (isServiceConnected("bESWP") ) connectionHandler.setStatus(label + "...");
			showProgress(label);
			// Polling runs on its own thread so the UI thread is not blocked. The longest wait is
			// maxTries × delayInterval, e.g. 200 × 50 = 10000 ms for a scan and 20 × 50 = 1000 ms
			// for a connect.
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					int tryNum = 0;
					do {
						try {
							
							Thread.sleep(delayInterval);
						} catch (InterruptedException e) {
							
							Log.w(TAG, "WARNING: bESWP interrupted");
						}
						// onDestroy sets connectionHandler to null, which makes this check fail
						// and stops the polling thread. The handler is read once, so a null set
						// after the check is not dereferenced.
						ConnectionHandler handler = connectionHandler;
						if (handler == null || !isServiceConnected("bCSW")) break;
						// Connecting (21) and disconnecting (23) both watch connectState. Any
						// state not matched here, which after the label check means 61, watches
						// writeState.
						int testState = state==21?handler.connectState:
							state==23?handler.connectState:
							state==11?handler.scanState:
							state==31?handler.discoverState:
							state==41?handler.readState:
							handler.writeState;
						// The wait ends as soon as the watched field no longer holds the value
						// that was passed in.
						if (testState != state) break;
						else tryNum++;
					} while (tryNum < maxTries);
					
					// Progress is hidden here only on timeout or when forceHide is set. After an
					// early state change it stays up for the next callback in the chain to replace
					// or hide.
					if (forceHide || tryNum >= maxTries) hideProgress();
					
					// setScanning changes views, so it is posted to the UI thread. It runs on
					// every exit from the loop, including early ones.
					runOnUiThread(new Runnable() {
						public void run() {
							
							setScanning(false);
						}
					});
				}
			}).start();
		} else {
			
			Log.e(TAG,  "ERROR: bESWP invalid wait state=" + state);
		}
	}

	/**
	 * Handler called when the user touches the Bluetooth LE device name
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			
			onDeviceSelected(parent, view, pos, id);
		}
	};

	/**
	 * Callback when user selects devices from the list
	 * 
	 * @param adapter Handle to the UI adapter associated with the device list.
	 * @param view The view component this even is associated with.
	 * @param pos The position of the view in the device list.
	 * @param id The ID of the item in the list.
	 */
	protected void onDeviceSelected(AdapterView<?> adapter, View view, int pos, long id) {
		
		String item = deviceAdapter.getItem(pos);
		String msg = "Selected device: " + item + " Pos:" + pos;
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		if (isServiceConnected("dDLS")) {
			
			String refAddr = null;
			String deviceAddr = connectionHandler.extractValue(item);
			BleDeviceConfig bleDevice = connectionHandler.getDeviceByAddress(deviceAddr);
			// The item may show an address or a serial number, so both lookups are tried.
			if (bleDevice == null) bleDevice = connectionHandler.getDeviceBySerial(deviceAddr);
			if (bleDevice != null) refAddr = (bleDevice.getAddress() != null) ? bleDevice.getAddress():null;
			if (refAddr != null) {
				
				// The index comes from the scan results, not from pos, so the connect chain
				// continues from the service's current index.
				selectedIndex = connectionHandler.getScanResults().getCurrentIndex();
				
				// Try to connect to the selected device
				lastConnectAddress = refAddr;
				connectionHandler.connect(refAddr);
			} else {
				
				String errStr = "Selected device '" + item + "' cannot be found in scanned device list";
				showMessage(errStr);
				Log.w(TAG, "WARNING: dDLS..." + errStr);
			}
		}
	}

	/**
	 * Updates the current device list with the scanned devices record list.
	 * 
	 * @param status The status type that last occurred during the scan record update.
	 * @param flags The scanner flags available for the status event that last occurred. 
	 * @return Returns the number of scanned devices, or 0 if none were found or the next connect could not be started.
	 */
	protected int updateDeviceListFromScan(int status, int flags) {
		
		int listSize = 0;
		boolean updateEntry;
		Log.d(TAG, "doDeviceListScanUpdate scanCode=" + status + " flag=" + flags);
		if (isServiceConnected("dDLSU")) {
			
			ArrayList<BleDeviceConfig> list = connectionHandler.getScanResults().getDevices();
			if (list != null && list.size() > 0) {
				
				listSize = list.size();
				try {
					
					for (BleDeviceConfig device : list) {
						
						if (device != null) {
							
							String scannedDevice = device.getName() + ConnectionHandler.SEPARATOR + device.getAddress();
							String testSn = device.getAlias();
							String snDevice = (testSn!= null)?device.getName() + ConnectionHandler.SEPARATOR + testSn:null;
							updateEntry = false;
							for (int x = 0; x < deviceAdapter.getCount(); x++) {
								
								String desc = deviceAdapter.getItem(x);
								if (desc != null) {
									
									// A device already listed under either its serial label or its
									// address label is not added again. This keeps repeat scans
									// from duplicating entries.
									if (snDevice != null && desc.equals(snDevice)) {
										
										updateEntry = true;
										break;
									} else if (desc.equals(scannedDevice)) {
										
										updateEntry = true;
										break;
									}
								}
							}
							if (updateEntry == false){
								
								deviceAdapter.add(scannedDevice);
								connectionHandler.setStatus(scannedDevice);
							}
						}
					}
				} catch (Exception e) {
					
					Log.e(TAG, "EXCEPTION: dDLU ", e);
				}
				
				// A scan timeout, or a completion with flags 1, starts connecting to every scanned
				// device in turn from index 0. Each later step is started from onSerialNumberRead.
				if (status == 100002 || 
						(status == 100001 && flags == 1)) {
					
					selectedIndex = 0;
					// If the first connect cannot start, this returns 0, so the caller hides the
					// progress overlay.
					if (connectNextDevice(selectedIndex) <= 0) listSize = 0;
				}				
			} else {
				
				String errStr = "Bluetooth Scan " + 
						(status == 100002?"Timeout":"Completed") + 
						" without finding any devices";
				Log.w(TAG, "WARNING: dDLU..." + errStr);
				showMessage(errStr);
			}
		}
		return listSize;
	}

	/**
	 * Connects the specified Bluetooth device in the list with the specified index. Assumes that the connect() method of
	 * the Bluetooth Service is available to make the actual physical Bluetooth connection for the device.
	 * 
	 * @param deviceIdx The index in the list that is associated with the selected Bluetooth device to connect to.
	 * @return Returns the size of the device list in the MCM device list from the Bluetooth Service or -1 if any error has occurred.
	 */
	protected int connectNextDevice(int deviceIdx) {

		// This stays -1 for every failure, including an out-of-range index, and that value ends
		// the connect chain.
		int devicesFound = -1;
		Log.d(TAG, "doNextDeviceConnect deviceIdx=" + deviceIdx);
		if (isServiceConnected("dNDC")) {
			ArrayList<BleDeviceConfig> mcmDevices = connectionHandler.getScanResults().getDevices(); 
			if (mcmDevices != null) {
				
				if (deviceIdx >= 0 && deviceIdx < mcmDevices.size()) {
					
					BleDeviceConfig device = mcmDevices.get(deviceIdx);
					if (device != null) {

						String refAddr = device.getAddress();
						if (refAddr != null) {
							
							// Try to connect to the next device in the list
							lastConnectAddress = refAddr;
							connectionHandler.connect(refAddr);
							// This returns the list size only after a connect was started.
							devicesFound = mcmDevices.size();
					    } else {
					    	
					    	Log.e(TAG, "ERROR: dNDC address is null for " + device.getName() + "...cannot start connection");
					    }
					} else {
						
						Log.e(TAG, "ERROR: dNDC MCM device is null...cannot start connection");						
					}
				} else {
					
					Log.w(TAG, "WARNING: dNDC connect index is out of range...cannot start next connection" + 
							"  idx=" + deviceIdx + " size=" + mcmDevices.size());
				}
			} else {
				
				Log.e(TAG, "ERROR: dNDC MCM devices list is null...cannot start connection");
			}
		}
		return devicesFound;
	}

	/**
	 * Saves the current device list to shared preferences.
	 *
	 */
	protected void saveDeviceList() {

		SharedPreferences settings = getSharedPreferences("bleServicePrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {

			try {

				// All ten slots are cleared first, so a shorter list leaves no stale entries in
				// higher slots.
				for (int x=0; x < 10; x++) {
					
					String deviceInfo = settings.getString("LAST_SCAN_DEVICES" + x, null);
					if (deviceInfo != null) editor.remove("LAST_SCAN_DEVICES" + x);
				}
			} catch (Exception e) {
		
				Log.e(TAG, "EXCEPTION: sDL clearing device list", e);
			}
			
			int n = 0;
			// At most ten entries are saved, in slots 0 to 9.
			while (n < deviceAdapter.getCount() && n < 10) {
				
				editor.putString("LAST_SCAN_DEVICES" + n, deviceAdapter.getItem(n));
				n++;
			}
			editor.apply();
		}
	}

	/**
	 * Updates display with the current BLE scanned device list from shared preferences. 
	 */
	protected void loadDeviceList() {

		SharedPreferences settings = getSharedPreferences("bleServicePrefs", MODE_PRIVATE);
		if (settings != null) {

			String deviceInfo;
			try {
			
				deviceAdapter.clear();
				// Slots are read in order and empty slots are skipped, so the list keeps its saved
				// order.
				for (int x=0; x < 10; x++) {
					
					deviceInfo = settings.getString("LAST_SCAN_DEVICES" + x, null);
					if (deviceInfo != null) deviceAdapter.add(deviceInfo);
				}
			} catch (ClassCastException e) {
		
				Log.e(TAG, "EXCEPTION: lDL loading device list", e);
			}
		}
	}

	/**
	 * Listener that is called when this activity intent returns as a result for a previous request
	 * 
	 * @param requestCode The request code used in the call to start the activity.
	 * @param resultCode The completion status from the task executed in the other activity (user responses).
	 * @param data Optional parameters returned from the other activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		switch(requestCode) {
			
		// Request code 10001 is consumed here and not passed to the superclass.
		case 10001:
			break;
			
		default:
			try {
				
				// Do fall thru to super
				super.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
			
				Log.e(TAG,  "oAR ERROR (" + requestCode + ") - " + e.getMessage());
			}
		}
	}

	/**
	 * Handler called when user selects OK
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			
			// A running scan is stopped before the activity finishes.
			if (scanning && isServiceConnected("iOL")) {
				
				connectionHandler.sendRequest(11, 0, 0, null, null);
			}
			hideKeyboard();
			applySettings();
			finish();
		}
	};

	/**
	 * Handler called when user selects to start a new BLE scan
	 */
	private View.OnClickListener goClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			
			// The list is cleared so it shows only the devices from this scan.
			deviceAdapter.clear();
			setScanning(true);
			if (isServiceConnected("iGL")) {

				hideKeyboard();
				// Settings are applied before the scan starts, so the service uses the new timeout
				// and device count.
				applySettings();
				
				Log.d(TAG, "iGL BLE initializing...");
				scanning = true;
				connectionHandler.start(-1);
			}
		}
	};

	/**
	 * Handler called when user selects to stop an existing BLE scan
	 */
	private View.OnClickListener stopClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			
			if (isServiceConnected("iSL")) {
				
				setScanning(false);
				scanning = false;
				connectionHandler.setStatus("Scan stopped");
				connectionHandler.sendRequest(11, 0, 0, null, null);
			}
		}
	};

	/**
	 * Handler called when user selects the connect last check box
	 */
	private View.OnClickListener connectLastClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			
			connectLast = connectLastCheckBox.isChecked();
			// The flag is saved as soon as the box is clicked, not only on OK.
			BluetoothLeService.saveLastDeviceFlag(context, connectLast);
		}
	};	
	
	/**
	 * Displays a progress (hourglass) indicator
	 * 
	 * @param message The message to display with the progress indicator.	 
	 */
	protected void showProgress(final String message) {
		
		// Posted to the UI thread because waitForStateChange calls it from a background thread.
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				// The overlay is null after onDestroy, so calls posted late do nothing.
				if (progressOverlay != null) progressOverlay.showProgress(message);
			}
		});
	}

	/**
	 * Hides the progress (hourglass) display
	 */
	protected void hideProgress() {
		
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				if (progressOverlay != null) progressOverlay.hideProgress();
			}
		});
	}	

	/**
	 * Shows the specified message on the UI task thread. 
	 * 
	 * @param message The message to display.
	 */
	protected void showMessage(final String message) {
		
		if (message != null) MessageLauncher.showMessage(context, activity, message);
	}

	/**
	 * Checks that the Bluetooth Service connection is available before being used. 
	 * 
	 * @param method The tag to display in the error message.
	 * @return Returns true if a valid Bluetooth Service connection is available, false otherwise.
	 */
	protected boolean isServiceConnected(String method) {
		
		// This only checks that the handler object exists. It does not check whether the service
		// is bound.
		boolean result = true;
		if (connectionHandler == null) {
		
			Log.e(TAG,  "vBSC ERROR invalid Bluetooth Service Connection object - " + method);
			result = false;
		}
		return result;
	}

	/**
	 * Implements the UI related callbacks for the Bluetooth service connection.
	 */
	private class ConnectionHandler extends BleServiceCallback {

		/**
		 * Invoked when the Bluetooth initialization is complete. Connects to the last device address if enabled.
		 */
		@Override
		protected void onInitialized() {
			
			if (autoConnect) {
				
				// Connect to the configured/selected device
				reconnect(lastConnectAddress);
			}
		}
		
		/**
		 * Invoked when the Bluetooth service connection was established.
		 */
		@Override
		protected void onServiceConnected() {
			
			// Hand this activity to the service connection
			attachActivity(activity);
			setScanning(false);
		}

		/**
		 * Invoked when a scan has started. Shows progress while the scan state lasts.
		 */
		@Override
		protected void onScanStarted() {
			
			scanning = true;
			waitForStateChange(scanState, 200, 50, false);
		}

		@Override
		protected void onScanStopped() {

			scanning = false;
			setScanning(false);
		}
		
		/**
		 * Invoked when a scan has completed. Updates the device list with the scanned devices.
		 * 
		 * @param flags The scanner flags available for the status event that last occurred. 
		 */
		@Override
		protected void onScanComplete(int flags) {
			
			scanning = false;
			setScanning(false);
			// Progress is hidden when nothing was listed or no connect chain starts (flags other
			// than 1, or a first connect that could not start). Otherwise it stays up for the
			// connect chain.
			if (updateDeviceListFromScan(100001, flags) < 1 || flags != 1) hideProgress();
		}
		
		/**
		 * Invoked when a scan has failed.
		 */
		@Override
		protected void onScanFailed() {

			scanning = false;
			hideProgress();
			setScanning(false);
		}
		
		/**
		 * Invoked when a scan has timed out. Updates the device list unless a device is already connected.
		 */
		@Override
		protected void onScanTimeout() {
			
			scanning = false;
			setScanning(false);
			// State 22 means a device is already connected. In that case the scan state is set to
			// 12 and the device list is not updated.
			if (connectState == 22) {
			
				scanState = 12;
				setStatus("Connected to " + getDeviceName(lastConnectAddress));
			} else {
				
				scanState = 13;
				setStatus("Scan timeout");
				if (updateDeviceListFromScan(100002, 0) < 1) hideProgress();
			}
		}
		
		/**
		 * Invoked when a connection to a device is being established.
		 */
		@Override
		protected void onConnecting() {
			
			// Show progress while the connect state lasts
			waitForStateChange(connectState, 20, 50, false);
		}
		
		/**
		 * Invoked when a connection to a device has completed.
		 */
		@Override
		protected void onConnected() {
			
			// Complete the connect process
			setStatus("Connect complete to " + getDeviceName(lastConnectAddress));
			updateDeviceColors(true);
			
			sendRequest(40, 0, 0, null, null);
		}

		/**
		 * Invoked when a connect error has occurred. 
		 */
		@Override
		protected void onConnectError() {
			
			// Tell the user the connect has failed
			showMessage("Bluetooth Connect Error");
		}

		/**
		 * Invoked when a device is being disconnected.
		 */
		@Override
		protected void onDisconnecting() {
			
			// Show progress while the disconnect state lasts and always hide it afterwards
			waitForStateChange(connectState, 20, 50, true);
		}
		
		/**
		 * Invoked when a device has been disconnected.
		 */
		@Override
		protected void onDisconnected() {
			
			updateDeviceColors(false);
		}
		
		/**
		 * Invoked when the connection to a device has failed.
		 */
		@Override
		protected void onConnectFailed() {
			
			hideProgress();
			String errStr = getConnectErrorMessage(lastConnectAddress);
			showMessage(errStr);
			setStatus("");
		}
		
		/**
		 * Invoked when the services of a connected device are being discovered.
		 */
		@Override
		protected void onDiscovering() {
			
			// Show progress while the discover state lasts
			waitForStateChange(discoverState, 100, 50, false);
		}
		
		/**
		 * Invoked when the service discovery for a connected device has completed.
		 */
		@Override
		protected void onDiscoveryComplete() {
			
			// Device discovery is complete
			setStatus("Discovery complete for " + getDeviceName(lastConnectAddress));
			String testSn = getSerialNumber(lastConnectAddress);
			// An address whose stored serial is "13" is not read again. Any other value, including
			// null, triggers a read.
			if (testSn != null && testSn.equals("13")) {
				
				Log.i(TAG, "INFO: oBDCS device addr=" + lastConnectAddress + " sn=" + testSn);
			} else {
				
				readSerialNumber();
			}
		}
		
		/**
		 * Invoked when a discover error has occurred.
		 */
		@Override
		protected void onDiscoverError() {

			// Tell the user the discover has failed
			showMessage("Bluetooth Discover Error");
		}
		
		/**
		 * Invoked when a characteristic is being read.
		 */
		@Override
		protected void onReading() {
			
			// Show progress while the read state lasts and always hide it afterwards
			waitForStateChange(readState, 20, 50, true);
		}
		
		/**
		 * Invoked when the serial number characteristic has been read.
		 * 
		 * @param serialNumber The serial number value that was read.
		 * @return Returns 42 if handled, otherwise 43.
		 */
		@Override
		protected int onSerialNumberRead(String serialNumber) {
			
			int status = 42;
			
			// This is the connected MCM device serial number as discovered by the discovery process
			String testSn = getSerialNumber(lastConnectAddress);
			if (testSn == null) {
				
				// Failed to obtain the MCM device serial number
				String refSn = extractValue(serialNumber);
				// Outside simulation mode any read value is stored. In simulation mode only "13"
				// is stored, and anything else causes a dummy serial to be written.
				if (!BleDeviceConfig.simulationMode || (refSn != null && refSn.equals("13"))) {
					
					if (setSerialNumber(serialNumber, lastConnectAddress)) {
						
						if (applySerialNumber(lastConnectAddress)) {
							
							// connectNextDevice returns -1 once the index passes the last scanned
							// device, so selectedIndex drops back to -1 and the chain ends. With
							// three devices, indexes 0, 1 and 2 connect and index 3 stops.
							if (connectNextDevice(++selectedIndex) < 0) selectedIndex = -1;
						} else {
							
							Log.e(TAG, "ERROR: oBCRCS1 could not update serial number for list item=" + selectedIndex);	
							status = 43;
						}
					} else {
						
						Log.e(TAG, "ERROR: oBCRCS could not set MCM device serial number for list item=" + selectedIndex);
						status = 43;
					}
				} else {
					
					Log.w(TAG, "INFO: oBCRCS device addr=" + lastConnectAddress + " sn incorrect size="  + refSn + " writing dummy sn");
					writeDummySerialNumber();
				}
			} else {
				
				// A serial number already known for the address skips setSerialNumber and goes
				// straight to renaming the list entry.
				Log.i(TAG, "INFO: oBCRCS device addr=" + lastConnectAddress + " sn=" + testSn);
				if (applySerialNumber(lastConnectAddress)) {
					
					if (connectNextDevice(++selectedIndex) < 0) selectedIndex = -1;
				} else {
					
					Log.e(TAG, "ERROR: oBCRCS2 could not update serial number for list item=" + selectedIndex);	
					status = 43;
				}
			}
			return status;
		}
		
		/**
		 * Invoked when a read message must be displayed to the user.
		 * 
		 * @param errorText The message to display.
		 */
		@Override
		protected void onReadError(String errorText) {

			showMessage(errorText);
		}
		
		/**
		 * Invoked when a characteristic is being written.
		 */
		@Override
		protected void onWriting() {
			
			// Show progress while the write state lasts and always hide it afterwards
			waitForStateChange(writeState, 20, 50, true);
		}
		
		/**
		 * Invoked when the serial number characteristic has been written.
		 * 
		 * @param testSn The serial number value that was written.
		 * @return Returns 62 if handled, otherwise 63.
		 */
		@Override
		protected int onSerialNumberWritten(String testSn) {

			int status = 62;
			
			String refSn = extractValue(testSn);
			// The value is read back only in simulation mode and only when it is non-empty. Every
			// other case returns 63.
			if (BleDeviceConfig.simulationMode && refSn != null && refSn.length() > 0) {
				
				readSerialNumber();
			} else {
				
				Log.e(TAG, "ERROR: oBCWC invalid write characteristic testSn=" + refSn);
				status = 63;
			}
			return status;
		}
		
		/**
		 * Invoked when a write message must be displayed to the user.
		 * 
		 * @param errorText The message to display.
		 */
		@Override
		protected void onWriteError(String errorText) {

			showMessage(errorText);
		}
		
		/**
		 * Invoked to show the current service status.
		 * 
		 * @param status The text to display as the UI service status.
		 */
		@Override
		protected void setStatus(final String status) {
		
			statusView.setText(status);
		}
		
		/**
		 * Called to log a common error message from the ConnectionHandler object.
		 * 
		 * @param phase The integer value associated with the connection phase that failed.
		 * @param statusCode The integer value associated with the status error to be reported.
		 * @param showPopup If true then invoke message dialog UI to the user.
		 */
		@Override
		protected void onError(int phase, int statusCode, boolean showPopup) {

			String phaseStr = getPhaseText(phase);
			String errStr = getStatusText(statusCode);
			String gattStr = getGattErrorText(statusCode);
			String prefix;
			// Status codes 100002 and 100003 are reported as warnings, and all others as errors.
			switch (statusCode) {
			
			case 100002:
				prefix = "WARNING: ";
				break;
				
			case 100003:
				prefix = "WARNING: ";
				break;
				
			default:
				prefix = "ERROR: ";
				break;
			}
			if (showPopup) {
								
				String dialogStr = prefix + phaseStr;
				// A status code of 0 adds no status text to the popup.
				if (statusCode != 0) dialogStr += "\n" + errStr;
				showMessage(dialogStr);
			} 				
			String msg = "BLE " + prefix + phaseStr + " - " + errStr;
			if (gattStr != null) msg += " GATT ERROR: " + gattStr;
			Log.e(TAG, msg);
			// Progress is hidden on every reported error.
			hideProgress();
		}
	}
}
