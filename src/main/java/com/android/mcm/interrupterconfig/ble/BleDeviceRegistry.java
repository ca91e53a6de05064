package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

/**
 * A dynamic registry of discovered hardware Interrupter devices.  Only devices whose name
 * contains one of the supported names are registered.
 * A device built with supportedOnly false is registered under any name.
 */
public class BleDeviceRegistry {

    protected static final String TAG = "BleDeviceRegistry";

    /**
     * Collection of devices remotely discovered when scanning.  These represent the finite set
     * of devices that we can connect to for this purpose.
     */
    private ArrayList<BleDeviceConfig> devices = new ArrayList<BleDeviceConfig>();

    private ArrayList<String> supportedNames = null;

    /**
     * Lock object used to synchronize access to the registered devices.
     */
    private static final Object LOCK = new Object();

    /**
     * Constructor.
     */
    public BleDeviceRegistry() {
        // Build collection of supported device names to match against remote devices:
        this.supportedNames = new ArrayList<String>();

        // Matched as substrings of the advertised name, so "JPL100-7" is accepted.
        this.supportedNames.add("TH100A");
        this.supportedNames.add("JPL100");
    }

    /**
     * Obtains a string describing the BLE device type.
     *
     * @param device The Bluetooth device under test.
     * @return The device type as a readable string.
     */
    public static String describeDeviceType(BluetoothDevice device) {
        // "UNKNOWN" covers a null device or a type value not listed below, as distinct from
        // "DEVICE_TYPE_UNKNOWN".
        String ret = "UNKNOWN";

        if (device != null) {
            int type = device.getType();

            if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                ret = "DEVICE_TYPE_CLASSIC";
            } else if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                ret = "DEVICE_TYPE_DUAL";
            } else if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                ret = "DEVICE_TYPE_LE";
            } else if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                ret = "DEVICE_TYPE_UNKNOWN";
            }
        }
        return ret;
    }

    /**
     * Determines if the device name string contains one of the names that the Interrupter hardware
     * devices should have.
     *
     * @param name The BLE device name discovered while scanning.
     * @return -true- if the name matches one of the supported names.
     */
    private boolean matchesSupportedName(String name) {

        boolean ret = false;

        if (name != null) {
            for (String supportedName : this.supportedNames) {
                if (name.contains(supportedName)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Adds a remote BLE device to the registry of supported devices.
     *
     * @param deviceToAdd the discovered BLE device.
     * @return -true- if the device was added.
     */
    public boolean addDevice(BleDeviceConfig deviceToAdd) {

        boolean ret = false;

        // LOCK is static, so all registry instances serialize on one monitor even though each has
        // its own device list.
        synchronized (LOCK) {

            if (deviceToAdd != null) {

                BluetoothDevice device = deviceToAdd.getDevice();

                if (device != null) {

                    String deviceName = device.getName();
                    // A device built to allow unlisted devices needs only a name.
                    boolean matches = deviceToAdd.isSupportedOnly() ?
                        matchesSupportedName(deviceName) : deviceName != null;
                    String deviceAddress = device.getAddress();

                    if (matches) {
                        // Rejects a second config for an address that is already registered.
                        // getNameByAddress takes LOCK again; Java monitors are reentrant, so this
                        // does not deadlock.
                        if (getNameByAddress(deviceAddress) == null) {
                            // Compared by identity, as BleDeviceConfig does not override equals.
                            if (!this.devices.contains(deviceToAdd)) {
                               // Only configs with a non-null device reach the list, and the find
                               // methods call getDevice() on entries relying on that.
                               ret = this.devices.add(deviceToAdd);
                                Log.d(TAG, "addBluetoothDevice device=" +
                                    deviceName + " type=" + describeDeviceType(device) +
                                    " addr=" + deviceAddress + " added=" + ret);
                            }
                        }
                    }
                } else {
                    Log.w(TAG,"WARNING: aBD attempting to add a null BLE device1");
                }
            } else {
                Log.w(TAG, "WARNING: aBD attempting to add a null BLE device2");
            }
        }
        return ret;
    }

    /**
     * Removes every registered device, so a new scan starts from an empty registry.
     */
    public void clear() {
        synchronized (LOCK) {
            this.devices.clear();
        }
    }

    /**
     * @return the number of registered devices.
     */
    public int getCount() {
        synchronized (LOCK) {
            return this.devices.size();
        }
    }

    /**
     * @return the registered devices, in the order they were added.
     */
    public ArrayList<BleDeviceConfig> getDevices() {
        synchronized (LOCK) {
            return new ArrayList<BleDeviceConfig>(this.devices);
        }
    }

    /**
     * @return the index of the device registered last, or -1 when none is registered.
     */
    public int getCurrentIndex() {
        synchronized (LOCK) {
            return this.devices.size() - 1;
        }
    }

    /**
     * Finds a {@link BleDeviceConfig} instance which matches the given remote device.
     *
     * @param device The discovered BLE peer.
     * @return The {@link BleDeviceConfig} matching the given remote {@link BluetoothDevice}, or
     *         null if not found.
     */
    public BleDeviceConfig findDevice(BluetoothDevice device) {

        BleDeviceConfig ret = null;

        if (device != null) {

            String deviceName = device.getName();
            String deviceAddress = device.getAddress();

            // A peer with no name or no address never matches, even if it is registered.
            if (deviceName != null && deviceAddress != null) {

                synchronized (LOCK) {

                    for (BleDeviceConfig e : this.devices) {

                        if (e != null) {

                            String name = e.getDevice().getName();
                            String address = e.getDevice().getAddress();

                            // Both the name and the address must equal the peer's.
                            if (name != null && name.equals(deviceName) && address != null
                                    && address.equals(deviceAddress)) {
                                ret = e;
                                break;
                            }
                        }
                    }
                } // end -sync block-
            }
        }
        return ret;
    }

    /**
     * Finds a {@link BleDeviceConfig} instance which matches the given MAC address.  Hint: call
     * getAddress() on a {@link BluetoothDevice} instance to pass a value for this arg.  This
     * is quicker that comparing all of the device properties.
     *
     * @param addr The BLE MAC address.
     * @return The {@link BleDeviceConfig} matching the given MAC address, or
     *         null if not found.
     */
    public BleDeviceConfig findDeviceByAddress(String addr) {

        BleDeviceConfig ret = null;

        if (addr != null) {

            synchronized (LOCK) {

                for (BleDeviceConfig e : this.devices) {

                    BluetoothDevice device = e.getDevice();

                    if (device != null) {

                        String deviceAddress = device.getAddress();

                        // Address-only comparison; the name is not checked.
                        if (deviceAddress != null && deviceAddress.equals(addr)) {
                            ret = e;
                            break;
                        }
                    }
                }
            } // end -sync block-
        }
        return ret;
    }

    /**
     * Looks up the device name for the given MAC address, if it is a device that we understand
     * (and wish to interact with).
     *
     * @param addr The MAC address to look up.
     *
     * @return The matching (supported) device name for a given MAC address, or null if it is not
     *         recognized.
     */
    public String getNameByAddress(String addr) {

        String ret = null;
        BluetoothDevice device = null;

        if (addr != null) {
            synchronized(LOCK) {

                for (BleDeviceConfig e : this.devices) {
                    device = e.getDevice();

                    if (device != null) {

                        String deviceAddress = device.getAddress();

                        if (deviceAddress != null && deviceAddress.equals(addr)) {
                            // Can be null if the stored device reports no name.
                            ret = device.getName();
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }
}
