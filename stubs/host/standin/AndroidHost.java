/*
 * Stand-in for the parts of Android that the app leaves to the system, played under Robolectric:
 * the location permission granted, Bluetooth LE present and on, the app's services created and
 * bound when the app binds them, and time passing on the main looper. The start command and the
 * tests use it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AndroidHost {
    private AndroidHost() {
    }

    /** Location granted, Bluetooth LE on, the services ready to be bound. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        prepareBluetooth();
    }

    /** Bluetooth LE on and the services ready to be bound, the permission left as it is. */
    public static void prepareBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        offer(com.android.mcm.interrupterconfig.ble.BluetoothLeService.class);
    }

    /** Creates the service and hands its binder to whoever binds it. */
    public static <T extends Service> T offer(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * Lets time pass: the main looper runs what falls due, in steps, while the services' own
     * threads get real time to answer.
     */
    public static void advance(long millis) {
        long step = 50;
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
