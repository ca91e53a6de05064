/*
 * Helpers for Bluetooth GATT data. buildCharacteristicDataString turns a characteristic value into
 * a "uuid#HEX" string, and parseUuidFromDataString together with parseDataFromDataString or
 * hexStringToBytes splits such a string back apart. The instance methods find a characteristic by
 * service and characteristic UUID strings and shorten UUIDs to labels through the BleConstants
 * name maps. While walking a service's characteristics, they also record a recognised firmware
 * value in the static firmwareVersion. Most failures are logged and returned as null rather than
 * thrown.
 */
package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleDataUtils
{
	protected static final String LOG_TAG = "BleDataUtils";

	/**
	 * Separates the UUID from the hex data; the parsers split on it, so strings built with a
	 * different delimiter will not parse.
	 */
	public static String delimiter = "#";

	/**
	 * Returns null for a null characteristic or for a missing or empty value. Otherwise, a value
	 * of {0x0A, 0xFF} gives the UUID followed by "#0AFF": each byte becomes two uppercase hex
	 * digits, and a negative byte is printed in its unsigned form.
	 */
	public static String buildCharacteristicDataString(BluetoothGattCharacteristic chara)
	{
		String charaDataStr = null;
		if (chara != null)
		{
			byte[] uuidData = chara.getValue();
			if (uuidData != null && uuidData.length > 0)
			{
				Log.d(LOG_TAG, "bCDAS(buildCharacteristicDataAsString)...characteristic uuid: " + chara.getUuid().toString());
				Log.d(LOG_TAG, "bCDAS(buildCharacteristicDataAsString)...characteristic data length: " + uuidData.length);

				StringBuilder dataStrBuilder = new StringBuilder(uuidData.length);
				for (byte byteChar : uuidData)
					dataStrBuilder.append(String.format("%02X", byteChar));

				charaDataStr = chara.getUuid().toString() + delimiter + dataStrBuilder.toString();
				Log.d(LOG_TAG, "bCDAS(buildCharacteristicDataAsString)...characteristic data: " + charaDataStr);
			}
		}
		else
		{
			Log.w(LOG_TAG, "WARNING: bCDAS(buildCharacteristicDataAsString)...characteristic is null");
		}

		return charaDataStr;
	}

	// Method to convert hex string to byte[]
	public static byte[] hexStringToBytes(String hexString, boolean cutUuidPart)
	{
		// With cutUuidPart set, everything up to and including the first delimiter is dropped, and
		// a string with no delimiter is parsed whole. Odd-length input gets a leading zero, so
		// "abc" becomes "0abc" and yields {0x0A, 0xBC}. A null string returns null.
		byte[] hexBytes = null;
		if (hexString != null)
		{
			try
			{
				int uuidDelimIndex = -1;
				if (cutUuidPart && (uuidDelimIndex = hexString.indexOf(delimiter)) >= 0)
					hexString = hexString.substring(uuidDelimIndex + delimiter.length());

				// pad uneven hexstring with leading 0
				if (hexString.length() % 2 == 1)
					hexString = "0" + hexString;

				final char[] chars = hexString.toCharArray();
				hexBytes = new byte[chars.length / 2];

				for (int i = 0; i < chars.length; i += 2)
				{
					// Each pair of characters becomes one byte: the high digit shifted left by
					// four bits plus the low digit, so "bc" gives 0xB0 + 0x0C = 0xBC.
					hexBytes[i / 2] = (byte) ((Character.digit(chars[i], 16) << 4)
							+ Character.digit(chars[i + 1], 16));
				}
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "EXCEPTION: bCDFS", ex);
			}
		}
		return hexBytes;
	}


	/**
	 * Formats the characteristic value as space separated lowercase hex bytes.
	 */
	public static String characteristicToHexString(final BluetoothGattCharacteristic chara)
	{
		// Bytes are written in lowercase, each followed by a space, so {0x0A, 0xFF} gives "0a ff "
		// with a trailing space; a null value gives "".
		String charaValStr = "";
		byte[] charaVal = chara.getValue();
		if (charaVal != null)
		{
			for (byte b : chara.getValue())
			{
				charaValStr += String.format("%02x ", b);
			}
		}
		return charaValStr;
	}


	// Method to convert the data part of a "uuid#hex" data string to byte[]
	public static byte[] parseDataFromDataString(final String dataString, final String uuidStr)
	{
		byte[] bytes = null;
		try
		{
			// The data is taken to begin right after the UUID and one delimiter character. For
			// example, with uuidStr "abcd", the string "abcd#1f2" yields "1f2", which is padded to
			// "01f2" and gives {0x01, 0xF2}. A string that is too short, or a null argument,
			// returns null.
			if (dataString.length() > uuidStr.length() + 1)
			{
				String dataHexStr = dataString.substring(uuidStr.length() + 1);

				// pad uneven hexstring with leading 0
				if (dataHexStr.length() % 2 == 1)
					dataHexStr = "0" + dataHexStr;

				final char[] chars = dataHexStr.toCharArray();
				bytes = new byte[chars.length / 2];

				for (int i = 0; i < chars.length; i += 2)
				{
					bytes[i / 2] = (byte) ((Character.digit(chars[i], 16) << 4)
							+ Character.digit(chars[i + 1], 16));
				}
			}
			else
			{
				Log.e(LOG_TAG, "ERROR: pDFDS(parseDataFromDataString) invalid data len=" + dataString.length() + " uuid len="
						+ (uuidStr.length() + 1));
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "EXCEPTION: pDFDS(parseDataFromDataString)", ex);
		}
		return bytes;
	}

	public static String parseUuidFromDataString(final String dataString)
	{
		String uuidStr = null;
		try
		{
			int uuidDelimIndex = -1;
			// Takes the text before the first delimiter; with no delimiter, or with a null string,
			// the result is null.
			if ((uuidDelimIndex = dataString.indexOf(delimiter)) >= 0)
				uuidStr = dataString.substring(0, uuidDelimIndex);

			if (uuidStr == null)
			{
				Log.e(LOG_TAG, "ERROR: pUFDS(parseUuidFromDataString) invalid string data UUID data=" + dataString);
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "EXCEPTION: pUFDS(parseUuidFromDataString)", ex);
		}
		return uuidStr;
	}


	public BluetoothGattCharacteristic findCharacteristicFromBundle(
			final List<BluetoothGattService> svcList, final Bundle args)
	{
		BluetoothGattCharacteristic chara = null;
		if (args != null)
		{
			// Both UUID strings must be present under these keys; otherwise the lookup is skipped
			// and null is returned.
			final String serviceUuid = args.getString("BLE_KEY_LIST_SERVICE_UUID");
			final String characteristicUuid = args.getString("BLE_KEY_LIST_CHARACTERISTIC_UUID");
			if (serviceUuid != null && characteristicUuid != null)
			{
				chara = findCharacteristicInService(svcList, serviceUuid, characteristicUuid);
			}
			else
			{
				Log.e(LOG_TAG, "gCFBI invalid argument su = " + uuidToShortLabel(serviceUuid) + " cu = " + uuidToDisplayName(characteristicUuid));
			}
		}
		else
		{
			Log.e(LOG_TAG, "gCFBI bundle is null");
		}
		return chara;
	}

	/**
	 * Returns the last characteristic in the list with the given UUID.
	 */
	protected BluetoothGattCharacteristic findCharacteristicByUuid(
			final ArrayList<BluetoothGattCharacteristic> listChars, final UUID chrUuid)
	{
		// There is no break, so when several characteristics share the UUID, the last one in the
		// list wins.
		BluetoothGattCharacteristic chara = null;
		if (chrUuid != null && listChars != null)
		{
			for (BluetoothGattCharacteristic achara : listChars)
			{
				if (achara.getUuid().equals(chrUuid))
					chara = achara;
			}
		}
		else
		{
			Log.e(LOG_TAG, "gCFL invalid argument charas=" + listChars + " uuid=" + chrUuid);
		}

		return chara;
	}

	/**
	 * Get the required characteristic from the service
	 */
	protected BluetoothGattCharacteristic findCharacteristicInService(
			final List<BluetoothGattService> svcList, final String suuid, final String cuuid)
	{
		// A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which is
		// caught, so the method returns null. If the service is not found, the null list leads
		// findCharacteristicByUuid to log and return null.
		Log.d(LOG_TAG, "getChrFromSvcUuid svc = " + uuidToShortLabel(suuid) + " cu = " + uuidToDisplayName(cuuid));

		BluetoothGattCharacteristic chara = null;
		try
		{
			if (svcList != null && suuid != null && cuuid != null)
			{
				final UUID uuidService = UUID.fromString(suuid);
				final UUID uuidCharacteristic = UUID.fromString(cuuid);

				final ArrayList<BluetoothGattCharacteristic> listChars = findCharacteristicsForService(svcList, uuidService);

				chara = findCharacteristicByUuid(listChars, uuidCharacteristic);
			}
			else
			{
				Log.e(LOG_TAG, "gCFSU invalid argument svc=" + svcList + " su = " + uuidToShortLabel(suuid) + " cu = " + uuidToDisplayName(cuuid));
			}
		}
		catch (NullPointerException npe)
		{
			Log.e(LOG_TAG, "gCFSU svc=" + suuid + " cls=" + cuuid, npe);
		}
		catch (IllegalArgumentException iae)
		{
			Log.e(LOG_TAG, "gCFSU svc=" + suuid + " cls=" + cuuid, iae);
		}

		return chara;
	}


	/**
	 * Short form of the UUID, replaced by its characteristic name when one is known.
	 */
	public String uuidToDisplayName(final String uuidStr)
	{
		// Keeps the first dash-separated group without its first four characters, upper-cased, so
		// "0000abcd-0000-..." becomes "ABCD". It then uses the name from
		// BleConstants.CHARACTERISTIC_NAMES if that key has one. A first group shorter than four
		// characters makes substring throw.
		if (uuidStr == null)
			return null;

		final String[] uuidSplit = uuidStr.split("-", 2);

		String uuidDisplay = uuidSplit[0].substring(4).toUpperCase();
		uuidDisplay = BleConstants.CHARACTERISTIC_NAMES.get(uuidDisplay) != null
				? BleConstants.CHARACTERISTIC_NAMES.get(uuidDisplay)
				: uuidDisplay;

		return uuidDisplay;
	}


	/**
	 * Collects the characteristics of the first service with the given UUID
	 * and records the firmware version when its value is seen.
	 */
	protected ArrayList<BluetoothGattCharacteristic> findCharacteristicsForService(
			final List<BluetoothGattService> svcList, final UUID uuidService)
	{
		// Returns null when no service matches or the arguments are invalid, and an empty list
		// when the matching service has no characteristics. Because of the break, only the first
		// matching service is read.
		Log.d(LOG_TAG, "gChrForSvc uuid = " + (uuidService != null ? uuidToShortLabel(uuidService.toString()) : "null"));

		ArrayList<BluetoothGattCharacteristic> ret = null;
		if (uuidService != null && svcList != null && svcList.size() > 0)
		{
			for (BluetoothGattService service : svcList)
			{
				if (service.getUuid().equals(uuidService))
				{
					ret = new ArrayList<>();
					final List<BluetoothGattCharacteristic> charas = service.getCharacteristics();

					for (BluetoothGattCharacteristic chara : charas)
					{
						ret.add(chara);
						String val = characteristicToHexString(chara);
						String charaUuid = uuidToDisplayName(chara.getUuid().toString());

						if(!val.equals("")){
							Log.d(LOG_TAG, "getCharacteristicsForService charaUuid = " + charaUuid + " val = " + val);
						}
						// The value is compared, with its spaces removed, against two fixed hex
						// strings. The first match stores the compact string, while the second
						// stores val as formatted, spaces included.
						if(val.trim().replaceAll(" ", "").equals("312e31")){
							Log.i(LOG_TAG, "Checking Firmware in Helper " + val);
							firmwareVersion = "312e31";
							setFirmwareVersion("312e31");
						}
						if(val.trim().replaceAll(" ", "").equals("4669726d77617265205265766973696f6e")){
							Log.i(LOG_TAG, "Firmware not updated: " + val);
							firmwareVersion = val;
							setFirmwareVersion(val);
						}
					}
					break;
				}
			}
		}
		else
		{
			Log.e(LOG_TAG, "gCFS invalid argument svc=" + svcList + " cls=" + uuidService);
		}

		return ret;
	}

	/**
	 * Short form of the UUID, replaced by its service name when one is known.
	 */
	public String uuidToShortLabel(final String uuidStr)
	{
		// Uses the same shortening as uuidToDisplayName, but looks the result up in
		// BleConstants.SERVICE_NAMES.
		if (uuidStr == null)
			return null;

		final String[] uuidSplit = uuidStr.split("-", 2);

		String uuidDisplay = uuidSplit[0].substring(4).toUpperCase();
		uuidDisplay = BleConstants.SERVICE_NAMES.get(uuidDisplay) != null
				? BleConstants.SERVICE_NAMES.get(uuidDisplay)
				: uuidDisplay;

		return uuidDisplay;
	}

	/**
	 * The field is static, so all instances share one value, including the writes made through
	 * setFirmwareVersion; it is null until something assigns it.
	 */
	public static String firmwareVersion;

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
		Log.i(LOG_TAG, "SET_FIRMWARE_VERSION " + this.firmwareVersion);
	}
}
