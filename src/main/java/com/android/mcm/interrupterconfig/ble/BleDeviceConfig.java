package com.android.mcm.interrupterconfig.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *  Defines the configuration of a Bluetooth Low Energy (BLE) device discovered during a scan.
 *
 *  A BLE device is composed of one or more BLE Services.  A Service is a logical group of one
 *  or more related BLE Characteristics.  A Characteristic defines a value that can be either
 *  read from or writen to on the remote device, or both.
 *
 */
public class BleDeviceConfig {

    private BluetoothDevice device = null;

    /**
     * Stays null when characteristics is empty, because buildGattServices then builds nothing and
     * getServices returns null.
     */
    private List<BluetoothGattService> services = null;
    /**
     * The definitions this device supports, chosen by exact name in populateCharacteristics. Never
     * null once the constructor returns, and empty for an unknown or unnamed device.
     */
    private ArrayList<GattCharacteristicDef> characteristics = null;
    private String alias = null;
    /**
     * When false, the device registry keeps this device whatever its name.
     */
    private boolean supportedOnly = true;

    // Private GATT characteristics supported by this device:

    public static GattCharacteristicDef batteryPercent = new GattCharacteristicDef("Battery",
        "180F", "Battery Percent", "2A19", null, 0, true);

    // BLE parameter characteristics:

    public static boolean useAltUuid = false;

    /**
     * When set, a device whose serial number reads "13" counts as a simulated device.
     */
    public static boolean simulationMode = false;

    /**
     * These definitions are static and shared by every BleDeviceConfig, so setData or setEnabled
     * on one changes it for all devices that list it. addPendingCharacteristic relies on these
     * single instances for its duplicate check.
     */
    public static GattCharacteristicDef nightLatch = new GattCharacteristicDef("Interrupter", "181A",
        "Night Latch", "2A70", null, 0, false);

    public static GattCharacteristicDef startDate = new GattCharacteristicDef("Interrupter", "181A",
        "Start Date", "2A71", null, 0, false);

    public static GattCharacteristicDef stopDate = new GattCharacteristicDef("Interrupter", "181A",
        "Stop Date", "2A72", null, 0, false);

    public static GattCharacteristicDef startTime = new GattCharacteristicDef("Interrupter", "181A",
        "Start Time", "2A73", null, 0, false);

    public static GattCharacteristicDef stopTime = new GattCharacteristicDef("Interrupter", "181A",
        "Stop Time", "2A74", null, 0, false);

    public static GattCharacteristicDef onCycle = new GattCharacteristicDef("Interrupter", "181A",
        "On Cycle", "2A75", null, 0, false);

    public static GattCharacteristicDef offCycle = new GattCharacteristicDef("Interrupter", "181A",
        "Off Cycle", "2A76", null, 0, false);

    public static GattCharacteristicDef daysOfWeek = new GattCharacteristicDef("Interrupter", "181A",
        "Days of the week", "2A77", null, 0, false);

    public static GattCharacteristicDef rtcGpsMode = new GattCharacteristicDef("Interrupter", "181A",
        "GPS / RTC Switch", "2A7B", null, 0, false);

    public static GattCharacteristicDef gpsResync = new GattCharacteristicDef("Interrupter", "181A",
        "GPS / RTC Switch", "2A7C", null, 0, false);

    // RTC characteristics:

    public static GattCharacteristicDef rtcFlag = new GattCharacteristicDef("RTC",
        (useAltUuid) ? "181A" : "181B",  "Update Flag", "2A81", null, 0, false);

    /**
     * As with rtcFlag, the 181A/181B choice is made once, when the class initializes, from the
     * value useAltUuid has then (false). Assigning useAltUuid later changes none of these service
     * UUIDs.
     */
    public static GattCharacteristicDef rtcTimeWrite = new GattCharacteristicDef("RTC",
        (useAltUuid) ? "181A" : "181B", "Time Wr", "2A82", null, 0, false);

    public static GattCharacteristicDef rtcTimeRead = new GattCharacteristicDef("RTC",
        (useAltUuid) ? "181A" : "181B", "Time Rd", "2A83", null, 0, false);

    // Sync and Serial characteristics:

    public static GattCharacteristicDef syncFlag = new GattCharacteristicDef("SYNC & Serial",
        (useAltUuid) ? "181A" : "181C", "SYNC", "2A91", null, 0, false);

    public static GattCharacteristicDef serialNumber = new GattCharacteristicDef("SYNC & Serial",
        (useAltUuid) ? "181A" : "181C", "Serial Number", "2A92", null, 0, true);

    public static GattCharacteristicDef firmware = new GattCharacteristicDef("Interrupter", "180A",
        "Firmware", "2A26", null, 0, false);

    public static GattCharacteristicDef relay = new GattCharacteristicDef("Interrupter", "181A",
        "Relay", "2A7D", null, 0, false);

    public static GattCharacteristicDef relayDelay = new GattCharacteristicDef("Interrupter", "181A",
            "Relay Delay", "2A78", null, 0, false);


    /**
     * Constructs a representation of a Bluetooth Low Energy (BLE) device to be configured.  The device
     * object arg is used to make a connection.
     *
     * @param device The BLE device to be configured.
     */
    public BleDeviceConfig(BluetoothDevice device) {

        // The device must be non-null, because getName() is called on it below with no null check.
        // populateCharacteristics has to run before buildGattServices, which builds nothing from
        // an empty list.
        this.device = device;

        // Created here because the field is declared without an initializer.
        // addPendingCharacteristic and clearPendingCharacteristics assume it is non-null.
        this.pendingCharacteristics = new ArrayList<GattCharacteristicDef>();

        // Use the remote device name to determine which characteristics it supports:

        populateCharacteristics(device.getName());

        // Use the characteristic definitions we built to generate a list of services which will
        // contain our characteristics.

        buildGattServices();
    }

    /**
     * @param device The BLE device to be configured.
     * @param supportedOnly -false- lets the device registry keep a device of any name.
     */
    public BleDeviceConfig(BluetoothDevice device, boolean supportedOnly) {
        this(device);
        this.supportedOnly = supportedOnly;
    }

    /**
     * Builds a list of Gatt characteristics which represent the features supported by this remote
     * device.  This must be constructed individually based on the actual device.
     *
     * @param name The name of the device we connected to.
     */
    private void populateCharacteristics(String name) {

        try {
            // Created before the name is read, so a null name (caught below) still leaves an
            // empty, non-null list for the lookup loops.
            this.characteristics = new ArrayList<GattCharacteristicDef>();

            // Exact, case-sensitive match. BleDeviceRegistry accepts any name that contains a
            // supported name, so "TH100A-2" is registered there but gets no characteristics here.
            if (name.equals("TH100A")) {

                this.characteristics.add(batteryPercent);
                this.characteristics.add(nightLatch);
                this.characteristics.add(startDate);
                this.characteristics.add(stopDate);
                this.characteristics.add(startTime);
                this.characteristics.add(stopTime);
                this.characteristics.add(onCycle);
                this.characteristics.add(offCycle);
                this.characteristics.add(firmware);
                this.characteristics.add(rtcFlag);
                this.characteristics.add(rtcTimeWrite);
                this.characteristics.add(rtcTimeRead);
                this.characteristics.add(syncFlag);
                this.characteristics.add(serialNumber);

            } else if (name.equals("JPL100")) {

                this.characteristics.add(batteryPercent);
                this.characteristics.add(nightLatch);
                this.characteristics.add(startDate);
                this.characteristics.add(stopDate);
                this.characteristics.add(startTime);
                this.characteristics.add(stopTime);
                this.characteristics.add(onCycle);
                this.characteristics.add(offCycle);
                this.characteristics.add(daysOfWeek);
                this.characteristics.add(rtcGpsMode);
                this.characteristics.add(gpsResync);
                this.characteristics.add(firmware);
                this.characteristics.add(relay);
                this.characteristics.add(relayDelay);
                this.characteristics.add(rtcFlag);
                this.characteristics.add(rtcTimeWrite);
                this.characteristics.add(rtcTimeRead);
                this.characteristics.add(syncFlag);
                this.characteristics.add(serialNumber);
            }

        } catch (NullPointerException x) {
            // A device without a name supports no characteristics.
        }
    }

    /**
     * Determines if this hardware device supports a given characteristic definition is present.
     *
     * IMPORTANT: The characteristic UUID's are defined in - lower case -
     *
     * @param gattCharacteristic The Gatt characteristic we are looking for.
     * @return -true- If the Gatt characteristic is supported by this hardware device
     */
    private boolean hasCharacteristic(GattCharacteristicDef gattCharacteristic) {

        // Matches by UUID, not identity, so any definition with the same service and
        // characteristic UUIDs counts as supported. A null definition gives false.
        boolean ret = false;

        if (gattCharacteristic != null) {
            ret = hasCharacteristicUuids(gattCharacteristic.getServiceUuid(),
                gattCharacteristic.getCharacteristicUuid());
        }
        return ret;
    }

    /**
     * Adds the given characteristic to our queue of pending characteristics that we have not yet
     * received a result for.
     *
     * @param chr the characteristic to set pending
     * @return -true- if the characteristic is supported and was added.
     */
    public boolean addPendingCharacteristic(GattCharacteristicDef chr) {

        boolean ret = false;

        // Rejected when the definition is null, not in this device's list, or already pending.
        // contains() compares by identity, since GattCharacteristicDef does not override equals,
        // so a different object with the same UUIDs is accepted as new.
        if (chr != null && hasCharacteristic(chr)) {
            if (!pendingCharacteristics.contains(chr)) {
                ret = pendingCharacteristics.add(chr);
            }
        }
        return ret;
    }

    // ----------------------------------------------------------------------------------------
    // Pending Characteristics
    // ----------------------------------------------------------------------------------------

    private ArrayList<GattCharacteristicDef>  pendingCharacteristics;

    /**
     * Clears the pending characteristics.
     */
    public void clearPendingCharacteristics() {
        pendingCharacteristics.clear();
    }

    /**
     * Returns -true- if the given characteristic has the given service and characteristic UUID's.
     *
     * @param chr the characteristic to compare
     * @param serviceUuid the Service UUID that the characteristic is a member of
     * @param charUuid the UUID of the characteristic
     * @return -true- if the given characteristic UUID's match the one given
     */
    boolean matchesCharacteristic(GattCharacteristicDef chr, String serviceUuid, String charUuid) {

        boolean ret = false;

        // Only the incoming strings are lowercased; stored UUIDs are already lowercase when built
        // from a 4-digit short form. So "0000180F-0000-1000-8000-00805F9B34FB" matches
        // batteryPercent.
        if (chr != null && serviceUuid != null && charUuid != null && chr.getServiceUuid() != null &&
            chr.getCharacteristicUuid() != null && chr.getServiceUuid().equals(serviceUuid.toLowerCase()) &&
                chr.getCharacteristicUuid().equals(charUuid.toLowerCase())) {
           ret = true;
        }
        return ret;
    }

    /**
     * Constructs a collection of GATT Characteristics and Services that should be made available
     * on an BLE server.
     */
    protected void buildGattServices() {

        // Must run after populateCharacteristics. With an empty list nothing is built and services
        // stays null.
        if (this.characteristics != null && this.characteristics.size() > 0) {

            // The same fixed set of services is built for every supported name. The per-device
            // list only decides whether any are built.
            this.services = new ArrayList<BluetoothGattService>();

            // createService and createCharacteristic return null for an unparseable UUID. A null
            // service then fails at its first use, which lands in the catch below.
            try {

                BluetoothGattCharacteristic gattChar;
                BluetoothGattService gattService;

                // Battery percent characteristic and service:

                gattService = createService(batteryPercent.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

                // Read-only. rtcTimeRead, firmware and serialNumber below are read-only too; the
                // others are read/write.
                gattChar = createCharacteristic(batteryPercent.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

                gattService.addCharacteristic(gattChar);
                this.services.add(gattService);

                // Night latch characteristics and service:

                gattService = createService(nightLatch.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

                gattChar = createCharacteristic(nightLatch.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(startDate.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(stopDate.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(startTime.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(stopTime.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(onCycle.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(offCycle.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);
                this.services.add(gattService);

                gattService = createService(firmware.getServiceUuid(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);

                gattChar = createCharacteristic(firmware.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);

                gattService.addCharacteristic(gattChar);
                this.services.add(gattService);

                // Relay characteristic and service, then relay delay characteristic and service:

                gattService = createService(relay.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

                gattChar = createCharacteristic(relay.getCharacteristicUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);
                this.services.add(gattService);

                gattChar = createCharacteristic(relayDelay.getCharacteristicUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService = createService(relayDelay.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                gattService.addCharacteristic(gattChar);

                this.services.add(gattService);

                // RTC characteristics and service:

                gattService = createService(rtcFlag.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

                gattChar = createCharacteristic(rtcFlag.getCharacteristicUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(rtcTimeWrite.getCharacteristicUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(rtcTimeRead.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

                gattService.addCharacteristic(gattChar);
                this.services.add(gattService);

                // GPS / Sync and Serial Characteristics and services:

                gattService = createService(syncFlag.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

                gattChar = createCharacteristic(syncFlag.getCharacteristicUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

                gattService.addCharacteristic(gattChar);

                gattChar = createCharacteristic(serialNumber.getCharacteristicUuid(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

                gattService.addCharacteristic(gattChar);
                this.services.add(gattService);

            } catch (Exception x) {
                // Services added before the failure are kept.
            }
        }
    }

    /**
     * Creates a GATT Characteristic with the given UUID.
     *
     * @param uuid the UUID string of the characteristic.
     * @param properties flags which indicate how this unit handles this characteristic.
     *                   Any combination of these properties is bit-wise OR'd as needed to define how
     *                   this characteristic is used by this device.
     *
     * @param permissions flags which indicate how this unit handles this characteristic.
     *                    Any combination of these permissions is bit-wise OR'd as needed.
     *
     * @return the desired Gatt Characteristic, or null if the UUID is invalid.
     */
    protected BluetoothGattCharacteristic createCharacteristic(String uuid, int properties,
                                                               int permissions) {
        BluetoothGattCharacteristic ret = null;

        try {
            // UUID.fromString needs the full 36-character form. GattCharacteristicDef expands
            // 4-digit ids to that form, so only other inputs can fail here, and a null uuid throws
            // NullPointerException.
            UUID charUuid = UUID.fromString(uuid);
            ret = new BluetoothGattCharacteristic(charUuid, properties, permissions);

        } catch (NullPointerException | IllegalArgumentException x) {
            // Invalid UUID: null is returned.
        }
        return ret;
    }

    /**
     * Creates a Service object given its UUID.
     *
     * @param uuid the UUID string of the service.
     *
     * @param serviceType Either SERVICE_TYPE_PRIMARY or SERVICE_TYPE_SECONDARY
     * @return a BluetoothGattService of the requested type and uuid, or null if the UUID is invalid.
     */
    protected BluetoothGattService createService(String uuid, int serviceType) {

        BluetoothGattService ret = null;

        try {
            // Same parsing rule as createCharacteristic: a null or malformed string yields null.
            UUID serviceUuid = UUID.fromString(uuid);
            ret = new BluetoothGattService(serviceUuid, serviceType);

        } catch (NullPointerException | IllegalArgumentException x) {
            // Invalid UUID: null is returned.
        }
        return ret;
    }

    /**
     * Looks up a supported characteristic by its service UUID and characteristic UUID.
     *
     * @return the characteristic of this {@link BleDeviceConfig} instance whose service UUID and
     *         characteristic UUID match the given strings, or null if there is none.
     */
    public GattCharacteristicDef findCharacteristic(String serviceUuid, String charUuid) {

        GattCharacteristicDef ret = null;

        // characteristics is never null after construction, so an unknown device just returns
        // null. The first match wins, giving the same result as lookupCharacteristic.
        for (GattCharacteristicDef chr: characteristics){
            if (matchesCharacteristic(chr, serviceUuid, charUuid)) {
               ret = chr;
               break;
            }
        }
        return ret;
    }

    /**
     * Returns the Bluetooth device that we will interact with.
     */
    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * @return -true- if the device registry keeps this device only under a supported name.
     */
    public boolean isSupportedOnly() {
        return this.supportedOnly;
    }

    /**
     * @return the MAC address of this device.
     */
    public String getAddress() {
        // Null when no device was given. Otherwise the device's address.
        return (this.device != null) ? this.device.getAddress() : null;
    }

    /**
     * @return the name of this device.
     */
    public String getName() {
        // Null when no device was given. Otherwise the device's name, which can itself be null.
        return (this.device != null) ? this.device.getName() : null;
    }

    /**
     * @return the collection of Bluetooth GATT services that pertain to this device.
     */
    public List<BluetoothGattService> getServices() {
        return this.services;
    }

    /**
     * Looks up a supported characteristic by its service UUID and characteristic UUID in the
     * hardware device configuration model.
     *
     * @param serviceUuid The String representation of the service id.
     * @param charUuid The String representation of the characteristic id.
     * @return The characteristic definition which matches those IDs, or null if there is none.
     */
    public GattCharacteristicDef lookupCharacteristic(String serviceUuid, String charUuid) {

        GattCharacteristicDef ret = null;

        // Behaves exactly like findCharacteristic.
        for (GattCharacteristicDef chr : this.characteristics) {
            if (matchesCharacteristic(chr, serviceUuid, charUuid)) {
                ret = chr;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns an optional alias for this device.
     *
     * @return an alias for this hardware device (or null if it lacks one).
     */
    public String getAlias() {
        return this.alias;
    }

    /**
     * Determines if this hardware device supports a Gatt characteristic with the given UUID's.
     *
     * IMPORTANT: The characteristic UUID's are defined in - lower case -
     *
     * @param serviceUuid The service ID for the characteristics we check.
     * @param charUuid The characteristics UUID for the characteristics we check.
     * @return -true- If the Gatt characteristic is supported by this hardware device
     */
    public boolean hasCharacteristicUuids(String serviceUuid, String charUuid) {

        boolean ret = false;

        if (serviceUuid != null && charUuid != null) {

            for (GattCharacteristicDef chr : this.characteristics) {
                // Unlike matchesCharacteristic, the stored UUIDs are not null-checked here. Every
                // static definition above has non-null UUIDs.
                if (chr.getServiceUuid().equals(serviceUuid.toLowerCase()) &&
                    chr.getCharacteristicUuid().equals(charUuid.toLowerCase())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Sets the GATT services for this device.
     *
     * @param services collection of GATT services supported by this device.
     */
    public void setServices(List<BluetoothGattService> services) {
        // Replaces the list built by buildGattServices; the given list is stored as is, not
        // copied.
        this.services = services;
    }

    /**
     * Sets the alias which may be used for this hardware device.
     *
     * @param alias the alias to associate with this device.
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }
}
