/*
 * Stand-in for the TH100A and JPL100 devices the app talks to over Bluetooth LE, played under
 * Robolectric: the devices in range of the phone. Each device (Peripheral) keeps its own state;
 * while it advertises, every running scan sees it once a second, whether the scan is
 * BluetoothLeScanner.startScan (with its filters) or BluetoothAdapter.startLeScan, including scans
 * started before the device came into range. connectGatt to its address brings a link up; the
 * link offers the services and characteristics BleDeviceConfig lists for the device's name
 * (UUIDs from GattCharacteristicDef); reads answer from the device's state and writes store into
 * it. Every answer reaches the app's BluetoothGattCallback after the call has returned, on the
 * main looper (AndroidHost.advance lets the time pass). Robolectric's Bluetooth shadows carry
 * the calls; this stand-in does the device's part.
 *
 * API for tests (after AndroidHost.prepare(); the devices live for one test):
 *   Peripheral d = Peripherals.th100a("00:80:25:10:00:01", "20110042");  // in range, advertising
 *   Peripherals.jpl100(address, serial);  Peripherals.add(name, address, serial) (any other name)
 *   d.hex("2A71")                 the value it holds, as lowercase hex ("010125"); "2A83" gives
 *                                 the clock as the RTC read does
 *   d.store("2A71", "123125")     preset a value, in the same encoding
 *   d.battery(40)                 battery percent
 *   d.firmware("v1.0")            firmware revision (the app gates relay writes on 1.1)
 *   d.clock(), d.clock(time)      its clock: the time last set (by an RTC write or by the test;
 *                                 at first the host's wall clock), advanced by the host's time
 *                                 (SystemClock); setting it is what an RTC write does
 *   d.syncWrites()                how many times the sync flag was written
 *   d.isConnected()               link state (down once the app closes its gatt)
 *   d.stopAdvertising()           out of sight of scans, and no longer connectable
 *   d.failReads(true)             reads answered with GATT_FAILURE until set false
 *   d.name(), d.address(), d.serial() (the serial as the app lists it)
 * Values held at first: battery 85, firmware v1.1, start/stop date 01/01/25 and 12/31/25,
 * start/stop time 08:00 and 17:00, on/off cycle 300 and 600, night latch 00, days of week
 * Monday to Friday, GPS/RTC mode 02, GPS resync 60, relay 00, relay delay 100, flags 00.
 * Encodings (as the write helpers of BleServiceConnection give them): dates 3 BCD bytes in the
 * order written (M D Y), times 2 BCD bytes (H M), on/off cycle 3 bytes big-endian, night latch
 * and relay 00/01, GPS/RTC mode 01/02, GPS resync and relay delay 2 bytes big-endian, days of
 * week 7 x 00/01 from Sunday, battery 1 byte, firmware ASCII, serial its BCD digits, RTC read 6
 * BCD bytes (YY MM DD hh mm ss), RTC write the same with any further bytes ignored.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

public final class Peripherals {
    static final long ADVERTISING_INTERVAL_MS = 1000;

    private static Application owner;
    private static List<Peripheral> inRange = new ArrayList<>();

    private Peripherals() {
    }

    public static Peripheral th100a(String address, String serial) {
        return add("TH100A", address, serial);
    }

    public static Peripheral jpl100(String address, String serial) {
        return add("JPL100", address, serial);
    }

    /** Puts a device with the given name in range, advertising. */
    public static Peripheral add(String name, String address, String serial) {
        List<Peripheral> devices = devices();
        Peripheral device = new Peripheral(name, address, serial);
        devices.add(device);
        return device;
    }

    /** The devices of the running test; a new test starts with none, and the air starts ticking. */
    private static synchronized List<Peripheral> devices() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            inRange = new ArrayList<>();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    advertise();
                    // Every advertising device reaches every scan exactly once per
                    // ADVERTISING_INTERVAL_MS, whatever the scan's ScanSettings ask for. On
                    // Android the scan mode's duty cycle decides how often, and whether, an
                    // advertisement is seen at all.
                    new Handler(Looper.getMainLooper()).postDelayed(this, ADVERTISING_INTERVAL_MS);
                }
            }, ADVERTISING_INTERVAL_MS);
        }
        return inRange;
    }

    /** One advertising round: each advertising device is reported to every running scan. */
    private static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (Peripheral device : new ArrayList<>(devices())) {
            if (!device.isAdvertising()) {
                continue;
            }
            ScanResult result = device.scanResult();
            List<ScanParams> scans = new ArrayList<>(shadowOf(scanner).getActiveScans());
            for (ScanParams scan : scans) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    // Results always go to onScanResult with CALLBACK_TYPE_ALL_MATCHES, even when
                    // the scan's settings ask for first-match or match-lost callbacks or for a
                    // report delay. On Android those settings lead to onBatchScanResults or to a
                    // different callback type instead.
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            List<LeScanCallback> legacyScans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
            for (LeScanCallback callback : legacyScans) {
                callback.onLeScan(device.device(), result.getRssi(), device.advertisement());
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
