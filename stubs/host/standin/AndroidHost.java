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
import java.util.Map;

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
        offer(com.android.mcm.jrapp.ble.BluetoothLeService.class);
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
     * Lets time pass on the main looper in small steps. While one of the app's own threads is
     * working or sleeping (the services' message threads wait in real time), the clock moves
     * with real time, so those waits and the looper's timers keep their order; otherwise it runs
     * ahead.
     */
    public static void advance(long millis) {
        long step = 10;
        for (long done = 0; done < millis; done += step) {
            try {
                Thread.sleep(appThreadBusy() ? step : 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True while a thread running the app's code is runnable, blocked or in Thread.sleep. */
    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            if (thread == Thread.currentThread() || stack.length == 0 || !runsAppCode(stack)) {
                continue;
            }
            Thread.State state = thread.getState();
            if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED
                    || stack[0].getMethodName().startsWith("sleep")) {
                return true;
            }
        }
        return false;
    }

    private static boolean runsAppCode(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith("com.android.mcm.")) {
                return true;
            }
        }
        return false;
    }
}
