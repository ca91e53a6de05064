/*
 * Records the state of scanned Bluetooth devices in a private SharedPreferences file, keyed by a
 * device key such as an address. A value of "GHOST" or "UNKNOWN" marks that state, and any other
 * stored value makes the key known. markUnknown and markGhost never overwrite a known key, while
 * storeValue writes unconditionally. Reads treat ghost and unknown keys as missing.
 */
package com.android.mcm.interrupterconfig.ble;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class SharedPrefsDeviceStore implements BleConstants
{
	private SharedPreferences prefs;
	private final String ghostTag = "BleGhostBuster";

	public SharedPrefsDeviceStore(Context context)
	{
		this.prefs = context.getSharedPreferences("PREF_SCANNED_DEVICES", Context.MODE_PRIVATE);
	}

	private void putValue(String key, String value)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		// apply writes to disk asynchronously, but the in-memory preferences change at once, so
		// later checks see the new value immediately.
		edit.apply();
	}

	private boolean isGhost(String key)
	{
		boolean match = prefs.getString(key, "").equals("GHOST");
		statusText(match);
		return match;
	}

	private boolean isNotKnown(String key)
	{
		return !isKnown(key);
	}

	private boolean isNotGhost(String key)
	{
		return !isGhost(key);
	}

	private boolean isNotUnknown(String key)
	{
		return !isUnknown(key);
	}

	private boolean isUnknown(String key)
	{
		boolean match = prefs.getString(key, "").equals("UNKNOWN");
		statusText(match);
		return match;
	}

	private void removeValue(String key)
	{
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(key);
		edit.apply();
	}

	public void storeValue(String key, String value)
	{
		putValue(key, value);
	}

	/**
	 * Taken together, the three checks pass only when the key is absent, since a present key is
	 * always ghost, unknown or known.
	 */
	public void markUnknown(String key)
	{
		// only mark unknown the devices that are not yet flagged as ghost, known or unknown
		if(isNotGhost(key) && isNotKnown(key) && isNotUnknown(key) ){putValue(key, "UNKNOWN");}
	}

	public void markGhost(String key)
	{
		// isNotKnown holds for absent, unknown and ghost keys, so an UNKNOWN entry can become
		// GHOST while a known device is left alone.
		if (isNotKnown(key)) { putValue(key, "GHOST"); }
	}

	/**
	 * With a typeFlag, returns the keys whose value equals it exactly, such as "GHOST"; with null,
	 * returns only the known keys.
	 */
	public ArrayList<String> listDevices(String typeFlag)
	{
		ArrayList<String> scannedDevices = new ArrayList<>();

		Map<String,?> keys = prefs.getAll();

		for(Map.Entry<String,?> entry : keys.entrySet())
		{
			// The cast relies on every entry having been stored as a string, as putValue does.
			String keyType = (String) entry.getValue();
			String address = entry.getKey();

			if(typeFlag != null)
			{
				if( keyType.equals(typeFlag) &&
					!scannedDevices.contains(address)){scannedDevices.add(address);}
			}
			else
			{
				if( isNotGhost(address) &&
					isNotUnknown(address) &&
					!scannedDevices.contains(address)){scannedDevices.add(address);}
			}

		}
		return scannedDevices;
	}

	public String getValue(String key)
	{
		String value = prefs.getString(key, "");
		// Ghost, unknown and absent keys all read as "", the same as a known key that was stored
		// with an empty value.
		return isNotGhost(key) && isNotUnknown(key) && prefs.contains(key) ? value : "";
	}

	public boolean isKnown(String key)
	{
		boolean match = prefs.contains(key) && isNotGhost(key) && isNotUnknown(key);
		statusText(match);
		return match;
	}

	/**
	 * Removes the key only when it is currently in the named state; any matchingState other than
	 * "GHOST" or "UNKNOWN" stands for the known state.
	 */
	public void clearMatchingState(String key, String matchingState)
	{
		switch(matchingState)
		{
			case "GHOST":if(isGhost(key)) {removeValue(key);}break;
			case "UNKNOWN":if(isUnknown(key)) {removeValue(key);}break;
			default: if(isKnown(key)) {removeValue(key);}break;
		}
	}

	private String statusText(boolean match)
	{
		String status = match ? " is " : " is not ";
		return status;
	}
}
