/*
 * Drives jrapp's BluetoothLeService as a bound client would, by sending numbered requests through
 * the Messenger that its onBind returns. The request with code 20 carries an address under
 * BLE_KEY_CONNECT_ADDRESS. The tests check two things: that a connect to a device that never
 * answers still holds messageBusy while other scan results come in, and that a scan requested
 * while Bluetooth is off does not block the next one. Code 1 is sent first in setup, and the
 * looper then runs for 300 ms before any test begins.
 */
package com.android.mcm.jrapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;
import standin.Peripheral;
import standin.Peripherals;

/** The earlier generation's service: its scans and the request queue they share. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

    private BluetoothLeService service;
    private Messenger messenger;

    @Before
    public void initialise() throws RemoteException {
        AndroidHost.prepare();
        service = BluetoothLeService.getInstance();
        messenger = new Messenger(service.onBind(new Intent()));
        send(1, null);
        AndroidHost.advance(300);
    }

    /** Sends a request as a bound client does; a connect takes the address. */
    private void send(int what, String address) throws RemoteException {
        Message message = Message.obtain(null, what);
        // Only the request that carries an address gets the key. Other requests go out with empty
        // data.
        if (address != null) message.getData().putString("BLE_KEY_CONNECT_ADDRESS", address);
        messenger.send(message);
    }

    @Test
    public void scanResultsLeaveAConnectHoldingTheQueue() throws RemoteException {
        Peripherals.th100a("00:80:25:10:00:01", "20110042");
        // The second device stops advertising but can still be reached by its address. The
        // expected count of five is more than the two peripherals that exist.
        Peripheral silent = Peripherals.th100a("00:80:25:10:00:02", "20110043").stopAdvertising();
        service.setExpectedDevices(5);
        send(10, null);
        send(20, silent.address());
        BluetoothDevice target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(silent.address());
        // Allows up to 50 steps of 100 ms for the service to open a GATT to the silent device.
        // Exactly one is opened.
        for (int i = 0; i < 50 && shadowOf(target).getBluetoothGatts().isEmpty(); i++) AndroidHost.advance(100);
        assertEquals(1, shadowOf(target).getBluetoothGatts().size());

        // The scan goes on reporting the other device while the connect waits for its answer
        AndroidHost.advance(2500);
        assertTrue(service.messageBusy);
    }

    @Test
    public void scanStartedWhileBluetoothWasOffLeavesTheNextScanFree() throws RemoteException {
        Peripherals.th100a("00:80:25:10:00:01", "20110042");
        // Bluetooth is off for the first request and on again for the second. After 1.5 s the
        // device list holds the one advertising device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        send(10, null);
        AndroidHost.advance(300);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        send(10, null);
        AndroidHost.advance(1500);
        assertEquals(1, service.getDeviceList().getCount());
    }
}
