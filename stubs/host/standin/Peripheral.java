/*
 * Stand-in for one TH100A or JPL100 interrupter (or any other BLE peripheral by name) under
 * Robolectric: its address, serial number, battery, firmware revision, clock and schedule are
 * its own state. A read answers from that state, a write stores into it, in the byte encodings
 * of the app's write helpers. Put in range through Peripherals, whose top lists the API.
 */
package standin;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.mcm.interrupterconfig.ble.BleDeviceConfig;
import com.android.mcm.interrupterconfig.ble.GattCharacteristicDef;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Peripheral {
    /** Time a GATT answer takes to come back. */
    static final long LATENCY_MS = 50;
    /** A connection attempt to a device that does not answer gives up after this long (status 133). */
    static final long CONNECT_TIMEOUT_MS = 30000;

    /** Every characteristic the app defines; the device offers those BleDeviceConfig lists for its name. */
    private static final GattCharacteristicDef[] DEFS = {
        BleDeviceConfig.batteryPercent, BleDeviceConfig.nightLatch, BleDeviceConfig.startDate,
        BleDeviceConfig.stopDate, BleDeviceConfig.startTime, BleDeviceConfig.stopTime,
        BleDeviceConfig.onCycle, BleDeviceConfig.offCycle, BleDeviceConfig.daysOfWeek,
        BleDeviceConfig.rtcGpsMode, BleDeviceConfig.gpsResync, BleDeviceConfig.firmware,
        BleDeviceConfig.relay, BleDeviceConfig.relayDelay, BleDeviceConfig.rtcFlag,
        BleDeviceConfig.rtcTimeWrite, BleDeviceConfig.rtcTimeRead, BleDeviceConfig.syncFlag,
        BleDeviceConfig.serialNumber};
    private static final Set<String> READ_ONLY = new HashSet<>(Arrays.asList("2A19", "2A26", "2A83", "2A92"));

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final Map<String, byte[]> values = new HashMap<>();
    private LocalDateTime clockBase = LocalDateTime.now().withNano(0);
    private long clockSetAt = SystemClock.elapsedRealtime();
    private int syncWrites;
    private boolean advertising = true;
    private boolean failingReads;
    private Link link;

    Peripheral(String name, String address, String serial) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        store("2A92", serial.length() % 2 == 0 ? serial : "0" + serial);
        battery(85);
        firmware("v1.1");
        store("2A70", "00");
        store("2A71", "010125");
        store("2A72", "123125");
        store("2A73", "0800");
        store("2A74", "1700");
        store("2A75", "00012c");
        store("2A76", "000258");
        store("2A77", "00010101010100");
        store("2A7B", "02");
        store("2A7C", "003c");
        store("2A7D", "00");
        store("2A78", "0064");
        store("2A81", "00");
        store("2A91", "00");
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** The serial number as the app lists it (the hex of its BCD bytes). */
    public String serial() {
        return hex("2A92");
    }

    public Peripheral battery(int percent) {
        return store("2A19", String.format("%02x", percent));
    }

    /** The firmware revision string, e.g. "v1.1"; the app gates relay writes on 1.1. */
    public synchronized Peripheral firmware(String revision) {
        values.put("2A26", revision.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    /** Stores a value under a characteristic's short id ("2A71"), in hex as the write helpers give it. */
    public synchronized Peripheral store(String id, String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        values.put(id.toUpperCase(), bytes);
        return this;
    }

    /** The value held under a characteristic's short id, as lowercase hex ("" when none). */
    public synchronized String hex(String id) {
        return toHex(read(id.toUpperCase()));
    }

    /** The device clock: the time last set by the RTC write, advanced by the time passed since. */
    public synchronized LocalDateTime clock() {
        return clockBase.plusNanos((SystemClock.elapsedRealtime() - clockSetAt) * 1000000L);
    }

    /** Sets the device clock, as an RTC write does. */
    public synchronized Peripheral clock(LocalDateTime time) {
        clockBase = time;
        clockSetAt = SystemClock.elapsedRealtime();
        return this;
    }

    /** How many times the sync flag was written. */
    public synchronized int syncWrites() {
        return syncWrites;
    }

    /** Link state: up from the connect until a disconnect, or until the app closes its gatt. */
    public synchronized boolean isConnected() {
        return link != null && !shadowOf(link.gatt).isClosed();
    }

    public synchronized Peripheral stopAdvertising() {
        advertising = false;
        return this;
    }

    /** While set, every read is answered with GATT_FAILURE. */
    public synchronized Peripheral failReads(boolean fail) {
        failingReads = fail;
        return this;
    }

    synchronized boolean isAdvertising() {
        return advertising;
    }

    BluetoothDevice device() {
        return device;
    }

    /** The advertising packet: flags, then the complete local name. */
    byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] packet = new byte[5 + nameBytes.length];
        packet[0] = 2;
        packet[1] = 0x01;
        packet[2] = 0x06;
        packet[3] = (byte) (nameBytes.length + 1);
        packet[4] = 0x09;
        System.arraycopy(nameBytes, 0, packet, 5, nameBytes.length);
        return packet;
    }

    ScanResult scanResult() {
        // Every report carries a fixed RSSI of -60 dBm, whereas a real radio reports a signal
        // strength that varies with distance and interference from one advertisement to the next.
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    /** connectGatt reached this device: offer its services and bring the link up, or never answer. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link connecting = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(connecting);
        if (!isAdvertising()) {
            connecting.deliver(CONNECT_TIMEOUT_MS, () -> connecting.app.onConnectionStateChange(
                    gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
        }
        shadow.notifyConnection(address);
    }

    /** Fresh service objects for one connection, with empty values until read. */
    private BluetoothGattService[] services() {
        BleDeviceConfig config = new BleDeviceConfig(device);
        Map<String, BluetoothGattService> services = new LinkedHashMap<>();
        for (GattCharacteristicDef def : DEFS) {
            if (!config.hasCharacteristicUuids(def.getServiceUuid(), def.getCharacteristicUuid())) {
                continue;
            }
            BluetoothGattService service = services.computeIfAbsent(def.getServiceUuid(), uuid ->
                    new BluetoothGattService(UUID.fromString(uuid), SERVICE_TYPE_PRIMARY));
            boolean readOnly = READ_ONLY.contains(shortId(def.getCharacteristicUuid()));
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(def.getCharacteristicUuid()),
                    readOnly ? PROPERTY_READ : PROPERTY_READ | PROPERTY_WRITE,
                    readOnly ? PERMISSION_READ : PERMISSION_READ | PERMISSION_WRITE);
            // Robolectric's gatt answers no read of a null value: start empty, as nothing was read yet.
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
        }
        return services.values().toArray(new BluetoothGattService[0]);
    }

    /** What a read over the link gets: the value, or null while reads are failing. */
    private synchronized byte[] answerRead(String id) {
        return failingReads ? null : read(id);
    }

    private synchronized byte[] read(String id) {
        return id.equals("2A83") ? clockBcd() : values.getOrDefault(id, new byte[0]).clone();
    }

    private synchronized void write(String id, byte[] value) {
        values.put(id, value.clone());
        if (id.equals("2A82") && value.length >= 6) {
            try {
                clock(LocalDateTime.of(2000 + bcd(value[0]), bcd(value[1]), bcd(value[2]),
                        bcd(value[3]), bcd(value[4]), bcd(value[5])));
            } catch (DateTimeException e) {
                // not a time: the clock runs on as it was
            }
        } else if (id.equals("2A91")) {
            syncWrites++;
        }
    }

    /** The clock as the RTC read gives it: BCD year (since 2000), month, day, hour, minute, second. */
    private byte[] clockBcd() {
        LocalDateTime now = clock();
        int[] fields = {now.getYear() - 2000, now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond()};
        byte[] out = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            out[i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
        }
        return out;
    }

    private static int bcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static String shortId(String uuid) {
        return uuid.substring(4, 8).toUpperCase();
    }

    /**
     * One connection. Robolectric's gatt calls this back inside each call; it does the device's
     * part and hands the answer to the app's callback later, on the main looper.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void deliver(long delay, Runnable answer) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    answer.run();
                }
            }, delay);
        }

        private boolean isUp() {
            synchronized (Peripheral.this) {
                return link == this;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = newState == BluetoothProfile.STATE_CONNECTED;
            synchronized (Peripheral.this) {
                // A silent device does not answer; a link already dropped has nothing to close.
                if (up ? !advertising : link != this) {
                    return;
                }
                link = up ? this : null;
            }
            // Every answer on this link comes back after the same fixed LATENCY_MS, whereas on a
            // real link the delay varies with the connection interval and radio conditions, so an
            // app that depends on a particular order or timing of answers may behave differently
            // on hardware.
            deliver(LATENCY_MS, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (isUp()) {
                deliver(LATENCY_MS, () -> app.onServicesDiscovered(g, status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            if (!isUp()) {
                return;
            }
            byte[] value = answerRead(shortId(c.getUuid().toString()));
            deliver(LATENCY_MS, () -> {
                if (value != null) {
                    c.setValue(value);
                    app.onCharacteristicRead(g, c, value, BluetoothGatt.GATT_SUCCESS);
                } else {
                    app.onCharacteristicRead(g, c, new byte[0], BluetoothGatt.GATT_FAILURE);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (isUp()) {
                write(shortId(c.getUuid().toString()), c.getValue());
                deliver(LATENCY_MS, () -> app.onCharacteristicWrite(g, c, status));
            }
        }
    }
}
