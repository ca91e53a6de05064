package com.android.mcm.interrupterconfig.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * handles the basic communication between a service that processes BLE messages
 * and a UI. Subclasses override the protected hooks to react to service events.
 */
public class BleServiceConnection implements ServiceConnection
{
    private static final String TAG = "BleServiceConnection";

    private BluetoothLeService bleService = null; // local interface to BLE service
    private Messenger messenger = null; // messenger interface for communicating to service
    private ServiceMessageHandler serviceHandler = null; // handler for messages from the service
    private Handler handler = null; // handler to post messages to UI

    /**
     * This is public and is changed only by onServiceConnected and unbindService.
     */
    public boolean bound = false; // flag indicating service is connected

    /**
     * scanState values: 10 idle, 11 scanning, 12 scan complete.
     */
    public int scanState = 10;
    /**
     * connectState values: 20 disconnected, 21 connecting, 22 connected, 23 disconnecting, 24
     * connect or disconnect error.
     */
    public int connectState = 20;
    /**
     * discoverState values: 30 idle, 31 discovering, 32 done, 33 error.
     */
    public int discoverState = 30;
    /**
     * readState values: 40 idle and 41 reading. After a read it holds 43 on error, or whatever
     * parseReadValue returned, where 42 means complete.
     */
    public int readState = 40;
    /**
     * setNotifyState values: 50 idle, 51 started, 52 complete, 53 error.
     */
    public int setNotifyState = 50;
    /**
     * writeState values: 60 idle and 61 writing. After a write it holds 63 on error, or whatever
     * parseWriteResult returned, where 62 means complete.
     */
    public int writeState = 60;

    protected boolean serviceReady = true;
    /**
     * This affects only the read, set-notification and write completion messages (51, 61, 71).
     */
    protected boolean suppressed = false;

    // constructor
    public BleServiceConnection()
    {
        // A Handler created with no argument uses the Looper of the constructing thread. So this
        // object has to be built on a thread with a Looper, normally the main thread, and all
        // posted requests run there.
        handler = new Handler();
    }

    /**
     * handle results of device discovery
     *
     * @param status_code status code
     */
    private void onDiscoverComplete(final int status_code)
    {
        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                discoverState = 32;
                onDiscoverSuccess();
                break;
            }

            default:
            {
                discoverState = 33;
                setStatusText("Discover error");
                Log.e(TAG, "ERROR: oBDrC Bluetooth Discover Error cmplt code: " + status_code + " " + describeGattError(status_code));
                onDiscoverError();
                break;
            }
        }
    }

    /**
     * handle results of start device discovery request
     *
     * @param status_code status code
     */
    private void onDiscoverStart(final int status_code)
    {
        switch (status_code)
        {
            case 0:
            {
                discoverState = 31;
                setStatusText("Discovering...");
                onDiscoverStarted();
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBDrSt scan code: " + status_code);
                onDiscoverStartError();
                break;
            }
        }
    }

    /**
     * handle results of Bluetooth initialize request
     *
     * @param status_code status code
     */
    private void onInitializeResult(final int status_code)
    {
        switch (status_code)
        {
            case 1004: // Bluetooth not enabled
            case 1005: // Bluetooth cannot be enabled
            {
                setStatusText("");
                onBluetoothEnableRequired();
                break;
            }
            default:
            {
                onInitialized();
                break;
            }
        }
    }

    /**
     * handle results of scan request
     *
     * @param status_code status code
     * @param data        scan data
     */
    private void onScanResult(final int status_code, final int data)
    {
        switch (status_code)
        {
            case 100001:
            {
                scanState = 12;
                setStatusText("Scan complete");
                onScanComplete(data);
                break;
            }

            case 100002:
            {
                // A timeout leaves scanState unchanged. Any stop has to come from the hook or from
                // a later stop result.
                onScanTimeout();
                break;
            }

            case 100003:
            {
                scanState = 10;
                setStatusText("Scan failed");
                // A scan failure resets scanState to idle and also reports request 12 with report
                // true, before the onScanFailed hook runs.
                onRequestComplete(12, status_code, true);
                onScanFailed();
                break;
            }

            // Scan result codes other than 100001, 100002 and 100003 are ignored without changing
            // any state.
            default:
            {
                break;
            }
        }
    }

    /**
     * handle results of start scan request
     *
     * @param status_code status code
     * @param data        scan event parameter array
     */
    private void onScanStart(final int status_code, final Bundle data)
    {
        switch (status_code)
        {
            case 0:
            {
                scanState = 11;
                setStatusText("Scanning...");
                onScanStarted();
                break;
            }
            default:
            {
                Log.e(TAG, "ERROR: oBSSt scan code: " + status_code + " addr:"
                        + ((data != null) ? data.getString("BLE_KEY_SCAN_ADDRESS") : null));
                onScanStartError();
                break;
            }
        }
    }

    /**
     * get local time as a string
     *
     * @return the time string
     */
    public static String getLocalTimeString(boolean align)
    {
        String result = null; // time represented as a string

        // get the calendar
        Calendar calendar = Calendar.getInstance();
        if (align)
        {
            // align time to next second tick
            long now = calendar.getTimeInMillis();
            // Aligning moves the returned time to 1 ms past the next whole second, then sleeps
            // until about 50 ms before that tick. Example: now ends in 730 ms, so the wait is 270
            // ms, the calendar shows the next second plus 1 ms, and the thread sleeps 220 ms. When
            // now ends in exactly 0 ms the wait is 1000 ms and the sleep 950 ms. When the wait is
            // 50 ms or less there is no sleep at all.
            long millis_to_next_second = 1000 - (now % 1000);
            calendar.setTimeInMillis(now + millis_to_next_second + 1);
            Log.d(TAG, "gATAFS time=" + now + " wait=" + millis_to_next_second);
            // This blocks the calling thread for up to 950 ms. If the sleep is interrupted, the
            // method returns early but still reports the upcoming second.
            if ((millis_to_next_second - 50) > 0)
            {
                try
                {
                    Thread.sleep(millis_to_next_second - 50);
                } catch (InterruptedException e)
                {
                    //ignore
                }
            }
        }

        // concatenate the date and time fields in string array with separator ':'
        String year_string = Integer.toString(calendar.get(Calendar.YEAR) - 2000); // by convention
        if (year_string.length() == 1)
            year_string = "0" + year_string; // make string 2 bytes wide
        String month_string = Integer.toString(calendar.get(Calendar.MONTH) + 1); // Calendar months are 0-11
        if (month_string.length() == 1)
            month_string = "0" + month_string; // make string 2 bytes wide
        String day_string = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (day_string.length() == 1)
            day_string = "0" + day_string; // make string 2 bytes wide
        String hour_string = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour_string.length() == 1)
            hour_string = "0" + hour_string; // make string 2 bytes wide
        String minute_string = Integer.toString(calendar.get(Calendar.MINUTE));
        if (minute_string.length() == 1)
            minute_string = "0" + minute_string; // make string 2 bytes wide
        String second_string = Integer.toString(calendar.get(Calendar.SECOND));
        if (second_string.length() == 1)
            second_string = "0" + second_string; // make string 2 bytes wide
        result = year_string + ":" + month_string + ":" + day_string + ":"
                + hour_string + ":" + minute_string + ":" + second_string;

        Log.d(TAG, "gATAFS time=" + result);

        // done
        return result;
    }

    /**
     * get local time as a string with millis
     *
     * @return the time string
     */
    public static String getLocalTimeStringMillis(boolean align)
    {
        String result = null; // time represented as a string

        // get the calendar
        Calendar calendar = Calendar.getInstance();

        if (align)
        {
            // align time to next second tick
            long now = calendar.getTimeInMillis();
            long millis_to_next_second = 1000 - (now % 1000);
            calendar.setTimeInMillis(now + millis_to_next_second + 1);
            Log.d(TAG, "gATAFS time=" + now + " wait=" + millis_to_next_second);
            if ((millis_to_next_second - 50) > 0)
            {
                try
                {
                    Thread.sleep(millis_to_next_second - 50);
                } catch (InterruptedException e)
                {
                    //ignore
                }
            }
        }

        // concatenate the date and time fields in string array with separator ':'
        String year_string = Integer.toString(calendar.get(Calendar.YEAR) - 2000); // by convention
        if (year_string.length() == 1)
            year_string = "0" + year_string; // make string 2 bytes wide
        String month_string = Integer.toString(calendar.get(Calendar.MONTH) + 1); // Calendar months are 0-11
        if (month_string.length() == 1)
            month_string = "0" + month_string; // make string 2 bytes wide
        String day_string = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (day_string.length() == 1)
            day_string = "0" + day_string; // make string 2 bytes wide
        String hour_string = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour_string.length() == 1)
            hour_string = "0" + hour_string; // make string 2 bytes wide
        String minute_string = Integer.toString(calendar.get(Calendar.MINUTE));
        if (minute_string.length() == 1)
            minute_string = "0" + minute_string; // make string 2 bytes wide
        String second_string = Integer.toString(calendar.get(Calendar.SECOND));
        if (second_string.length() == 1)
            second_string = "0" + second_string; // make string 2 bytes wide
        // Only a single digit is padded, so the width varies: 5 ms gives "05", 50 ms gives "50"
        // and 123 ms gives "123". After aligning, the value is always 1 ms, which gives "01".
        String milli_string = Integer.toString(calendar.get(Calendar.MILLISECOND));
        if (milli_string.length() == 1)
            milli_string = "0" + milli_string; // make string 2 bytes wide
        result = year_string + ":" + month_string + ":" + day_string + ":"
                + hour_string + ":" + minute_string + ":" + second_string + ":" + milli_string;

        Log.d(TAG, "gATAFS time=" + result);

        // done
        return result;
    }

    /**
     * handle results of stop scan request
     *
     * @param status_code status code
     */
    private void onScanStop(final int status_code)
    {
        // scanState returns to idle whatever the stop status, even on a stop error.
        scanState = 10;

        switch (status_code)
        {
            case 100000:
            {
                setStatusText("Scan stopped");
                onScanStopped();
                break;
            }
            default:
            {
                Log.e(TAG, "ERROR: oBSSp scan code: " + status_code);
                onScanStopError();
                break;
            }
        }
    }

    /**
     * gets the current UTC time with day of week
     *
     * @return the UTC time formatted as yy:MM:dd:HH:mm:ss:weekday:millis
     */
    public static String getUtcTimeWithDayOfWeek(final boolean align)
    {
        // Unlike the two local-time getters, this one reads the fields in UTC. The aligned value
        // is still exactly 1 ms past the next second.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (align)
        {
            // align time to next second tick
            long now = calendar.getTimeInMillis();
            long millis_to_next_second = 1000 - (now % 1000);
            calendar.setTimeInMillis(now + millis_to_next_second + 1);
            Log.d(TAG, "gATAFS time=" + now + " wait=" + millis_to_next_second);
            if ((millis_to_next_second - 50) > 0)
            {
                try
                {
                    Thread.sleep(millis_to_next_second - 50);
                } catch (InterruptedException e)
                {
                    //ignore
                }
            }
        }

        // concatenate the date and time fields in string array with separator ':'
        String year_string = Integer.toString(calendar.get(Calendar.YEAR) - 2000); // by convention
        if (year_string.length() == 1)
            year_string = "0" + year_string; // make string 2 bytes wide
        String month_string = Integer.toString(calendar.get(Calendar.MONTH) + 1); // Calendar months are 0-11
        if (month_string.length() == 1)
            month_string = "0" + month_string; // make string 2 bytes wide
        String day_string = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        if (day_string.length() == 1)
            day_string = "0" + day_string; // make string 2 bytes wide
        String hour_string = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        if (hour_string.length() == 1)
            hour_string = "0" + hour_string; // make string 2 bytes wide
        String minute_string = Integer.toString(calendar.get(Calendar.MINUTE));
        if (minute_string.length() == 1)
            minute_string = "0" + minute_string; // make string 2 bytes wide
        String second_string = Integer.toString(calendar.get(Calendar.SECOND));
        if (second_string.length() == 1)
            second_string = "0" + second_string; // make string 2 bytes wide
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this field is "01" to
        // "07".
        String dow_string = Integer.toString(calendar.get(Calendar.DAY_OF_WEEK));
        if (dow_string.length() == 1)
            dow_string = "0" + dow_string; // make string 2 bytes wide
        String millis_string = Integer.toString(calendar.get(Calendar.MILLISECOND));
        if (millis_string.length() == 1)
            millis_string = "0" + millis_string; // make string 2 bytes wide
        // Field order is year, month, day, hour, minute, second, weekday, millis: eight fields,
        // matching the eight-field case of toRtcBcd.
        final String result = year_string + ":" + month_string + ":" + day_string + ":"
                + hour_string + ":" + minute_string + ":" + second_string + ":" + dow_string + ":" + millis_string;
        Log.d(TAG, "gATAFS time=" + result);

        // done
        return result;
    }

    /**
     * dispatches a message received from the service
     *
     * @param msg the message
     * @return false for an unknown message
     */
    private boolean dispatchMessage(Message msg)
    {
        boolean result = true; // operation status result

        // process by message identifier
        switch (msg.what)
        {
            case 1:
            {
                Log.d(TAG, "MESSAGE_INITIALIZE received " + msg.arg1);
                // Only 0, 1004 and 1005 go to onInitializeResult; every other code goes to
                // onRequestComplete. Within onInitializeResult, only 1004 and 1005 lead to the
                // Bluetooth-enable request.
                if (msg.arg1 == 0 || msg.arg1 == 1004 || msg.arg1 == 1005)
                {
                    onInitializeResult(msg.arg1);
                } else
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                }
                break;
            }

            case 2:
            {
                // Close messages are only logged. No state changes, and true is returned.
                Log.d(TAG, "MESSAGE_CLOSE received");
                break;
            }

            case 20:
            {
                Log.d(TAG, "MESSAGE_CONNECT_START received " + msg.arg1);
                // Status codes from 1 to 1999 are the service's own request errors (the 1001 to
                // 1023 range named in describeStatus) and go to onRequestComplete. Only 0,
                // negative values and codes of 2000 or more reach the specific handler. Nonzero
                // GATT statuses such as GATT_FAILURE (257) or GATT_CONNECTION_CONGESTED (143) also
                // fall inside this range.
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onConnectStart(msg.arg1, msg.getData());
                }
                break;
            }

            case 21:
            {
                Log.d(TAG, "MESSAGE_CONNECT_COMPLETE received " + msg.arg1);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onConnectComplete(msg.arg1);
                }
                break;
            }

            case 30:
            {
                Log.d(TAG, "MESSAGE_DISCONNECT_START received " + msg.arg1);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onDisconnectStart(msg.arg1);
                }
                break;
            }

            case 31:
            {
                Log.d(TAG, "MESSAGE_DISCONNECT_COMPLETE received " + msg.arg1);
                // No range check here. Every disconnect-complete status goes to
                // onDisconnectComplete, so connectState always leaves 22 and the UI always hears
                // about the disconnect.
                onDisconnectComplete(msg.arg1);
                //MESSAGE_DISCONNECT_COMPLETE will always come through, even if suppressed
                break;
            }

            case 40:
            {
                Log.d(TAG, "MESSAGE_DISCOVER_START received " + msg.arg1);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onDiscoverStart(msg.arg1);
                }
                break;
            }

            case 41:
            {
                Log.d(TAG, "MESSAGE_DISCOVER_COMPLETE received " + msg.arg1);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    // A failure is reported (report true) only while connectState is 22, the
                    // connected state. If the link has already dropped, the same status still
                    // reaches onRequestComplete, but with report false.
                    onRequestComplete(msg.what, msg.arg1, (connectState == 22) ? true : false);
                } else
                {
                    onDiscoverComplete(msg.arg1);
                }
                break;
            }

            case 50:
            {
                Log.d(TAG, "MESSAGE_CHARACTERISTIC_READ_START received");
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onReadStart(msg.arg1, msg.getData());
                }
                break;
            }

            case 51:
            {
                Log.d(TAG, "MESSAGE_CHARACTERISTIC_READ_COMPLETE received");
                // When suppressed is set, codes from 1 to 1999 skip onRequestComplete and go to
                // onReadComplete, whose default branch then reports them through onReadError.
                // Without suppression, the completion handler only ever sees 0 or codes of 2000
                // and above.
                if (!suppressed
                        && msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, (connectState == 22) ? true : false);
                } else
                {
                    onReadComplete(msg.arg1, msg.getData());
                }
                break;
            }

            case 60:
            {
                Log.d(TAG, "MESSAGE_CHARACTERISTIC_SET_START received");
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onSetNotifyStart(msg.arg1, msg.getData());
                }
                break;
            }

            case 61:
            {
                Log.d(TAG, "MESSAGE_CHARACTERISTIC_SET_COMPLETE received");
                if (!suppressed
                        && msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, (connectState == 22) ? true : false);
                } else
                {
                    onSetNotifyComplete(msg.arg1, msg.getData());
                }
                break;
            }

            case 70:
            {
                Log.d(TAG, "MESSAGE_CHARACTERISTIC_WRITE_START received");
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onWriteStart(msg.arg1, msg.getData());
                }
                break;
            }

            case 71:
            {
                Log.d(TAG, "MESSAGE_CHARACTERISTIC_WRITE_COMPLETE received");
                if (!suppressed
                        && msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, (connectState == 22) ? true : false);
                } else
                {
                    onWriteComplete(msg.arg1, msg.getData());
                }
                break;
            }

            case 10:
            {
                Log.d(TAG, "MESSAGE_SCAN_START received " + msg.arg1);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onScanStart(msg.arg1, msg.getData());
                }
                break;
            }

            case 11:
            {
                Log.d(TAG, "MESSAGE_SCAN_STOP received " + msg.arg1);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onScanStop(msg.arg1);
                }
                break;
            }

            case 12:
            {
                Log.d(TAG, "MESSAGE_SCAN_COMPLETE received " + msg.arg1 + "," + msg.arg2);
                if (msg.arg1 > 0 && msg.arg1 < 2000)
                {
                    onRequestComplete(msg.what, msg.arg1, true);
                } else
                {
                    onScanResult(msg.arg1, msg.arg2);
                }
                break;
            }

            default:
            {
                // Returns false only for message IDs without a case here.
                Log.w(TAG, "UNKNOWN MESSAGE received: " + msg.what);
                result = false;
                break;
            }
        }

        // done
        return result;
    }

    /**
     * handle results of characteristic read request
     *
     * @param status_code status code
     * @param data        scan event parameter array
     */
    private void onReadComplete(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String characteristic_data = (data != null) ? data.getString("BLE_KEY_CHARACTERISTIC_DATA") : null;

        int status_val = 43; // local default
        String status_string = "error"; // default for display

        // act by status code
        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                if (characteristic_data != null)
                {
                    // The base parseReadValue returns 0, so without an override readState ends at
                    // 0 and the status text reads "error". onReadError is called only for a
                    // nonzero GATT status, not when the data is missing on success.
                    status_val = parseReadValue(characteristic_data);
                    if (status_val == 42)
                        status_string = "complete";
                } else
                {
                    Log.e(TAG, "ERROR: oBCRC invalid read characteristic data");
                }
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCRC Read device error cmplt code: " + status_code + " " + describeGattError(status_code));
                onReadError("Read device " + status_string);
                break;
            }
        }

        // set the state and overall status line
        readState = status_val;
        setStatusText("Read device " + status_string);
    }

    /**
     * send a message with a data bundle.
     * Note: requires service object
     *
     * @param msg  the message type ID
     * @param arg1 the first message parameter
     * @param arg2 the 2nd message parameter
     * @param data the data bundle, or null
     */
    private void sendMessage(
            final int msg,
            final int arg1,
            final int arg2,
            final Bundle data)
    {
        // check the service
        if (bleService != null)
        {
            // check the handler
            if (messenger != null)
            {
                // Message.obtain takes a message from the system pool. Any data bundle is attached
                // only when one is given, so a message without a bundle has empty data.
                Message message = Message.obtain();
                message.what = msg;
                message.arg1 = arg1;
                message.arg2 = arg2;
                if (data != null)
                {
                    message.setData(data);
                }
                try
                {
                    // Failures in sending, such as a RemoteException from a dead service, are
                    // logged and swallowed. The caller gets no indication that the request was
                    // lost.
                    messenger.send(message);
                } catch (Exception e)
                {
                    Log.e(TAG, "EXCEPTION: sMTS...sending message");
                }
            } else
            {
                Log.e(TAG, "ERROR: sMTS...handler is null");
            }
        } else
        {
            Log.e(TAG, "ERROR: sMTS...service is null");
        }
    }

    /**
     * encode an array of byte flags to a string.
     * a value of 1 is represented by "01", anything else by "00"
     *
     * @param array   the values
     * @return the string
     */
    private String encodeDays(final byte[] array)
    {
        String result = "";

        // Each flag becomes two characters, in array order. Example: {1, 0, 2, 1} gives
        // "01000001". An empty array gives "".
        for (int i = 0; i <= (array.length - 1); i++)
        {
            if (array[i] == 1)
            {
                result += "01";
            } else
            {
                result += "00";
            }
        }

        return result;
    }

    /**
     * handle results of characteristic read start
     *
     * @param status_code status code
     * @param data        data bundle
     */
    private void onReadStart(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String characteristic_info = (data != null) ? data.getString("BLE_KEY_CHARACTERISTIC_INFO") : null;

        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                readState = 41;
                setStatusText("Reading device...");
                onReadStarted();
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCRSt scan code: " + status_code + " info:" + characteristic_info);
                onReadStartError();
                break;
            }
        }
    }

    /**
     * handle results of characteristic set notification request
     *
     * @param status_code status code
     * @param data        scan event parameter array
     */
    private void onSetNotifyComplete(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String characteristic_data = (data != null) ? data.getString("BLE_KEY_CHARACTERISTIC_DATA") : null;

        int status_val = 53; // local default
        String status_string = "error"; // default for display

        // act by status code
        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                if (characteristic_data != null)
                {
                    Log.d(TAG, "oBCSC(onBleCharacteristicSetComplete)...sData:" + characteristic_data);

                    // For set-notification, success depends only on the data being present, with
                    // no parse step. The data is handed to onNotifyDataReceived before the state
                    // and status text are updated.
                    status_val = 52;
                    status_string = "complete";
                    onNotifyDataReceived(characteristic_data);
                } else
                {
                    Log.e(TAG, "ERROR: oBCSC(onBleCharacteristicSetComplete) invalid set notification characteristic data");
                }
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCSC(onBleCharacteristicSetComplete) Set notification device error cmplt code: " + status_code + " " + describeGattError(status_code));
                onSetNotifyError("Set notification device " + status_string);
                break;
            }
        }

        // set the state and overall status line
        setNotifyState = status_val;
        setStatusText("Set notification device " + status_string);
    }

    /**
     * removes the UI handler from the BLE service
     */
    private void releaseService()
    {
        Log.d(TAG, "cleanBleSvc start");

        // release the BLE service
        bleService = BluetoothLeService.getInstance();
        if (bleService != null)
        {
            bleService.removeUiHandler(serviceHandler);
            serviceHandler = null;
        } else
        {
            Log.e(TAG, "ERROR cBS...BLE Svc object is null");
        }
    }

    /**
     * called when the service object is connected to the UI
     */
    private void acquireService()
    {
        Log.d(TAG, "setBleSvc start");

        // save the service interface
        bleService = BluetoothLeService.getInstance();
        if (bleService != null)
        {
            // set the service handler
            serviceHandler = new ServiceMessageHandler(this);
            bleService.addUiHandler(serviceHandler);
            bleService.setBroadcastMode(false);
        } else
        {
            Log.e(TAG, "ERROR sBS...BLE Svc object is null");
        }
    }

    /**
     * handle results of characteristic set notification start
     *
     * @param status_code status code
     * @param data        scan event parameter array
     */
    private void onSetNotifyStart(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String characteristic_info = (data != null) ? data.getString("BLE_KEY_CHARACTERISTIC_INFO") : null;

        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                setNotifyState = 51;
                setStatusText("Setting notification device...");
                onSetNotifyStarted();
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCSSt(onBleCharacteristicSetStart) scan code: " + status_code + " info:" + characteristic_info);
                onSetNotifyStartError();
                break;
            }
        }
    }

    /**
     * convert a time string in the form xx:xx to a BCD byte array, returned as a string
     *
     * @param time_string the time string
     * @return the hour/minute BCD byte array, represented as a string, or an empty string on error
     */
    public static String toHourMinuteBcd(final String time_string)
    {
        // Example: "9:5" gives "0905" and "12:30" gives "1230". Null input, or input with no ':',
        // throws inside the try and gives "". Fields longer than two characters are kept as they
        // are, and any fields after the second are ignored.
        String result = "";

        try
        {
            String[] digits = time_string.split(Pattern.quote(":"));

            // pad each field to two digits; the device reads them as BCD
            digits[0] = digits[0].length() == 1 ? "0" + digits[0] : digits[0];
            digits[1] = digits[1].length() == 1 ? "0" + digits[1] : digits[1];
            result = digits[0] + digits[1];
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: tHMSA ", e);
            result = "";
        }

        // done
        return result;
    }

    /**
     * handle results of characteristic write request
     *
     * @param status_code status code
     * @param data        scan event parameter array
     */
    private void onWriteComplete(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String characteristic_data = (data != null) ? data.getString("BLE_KEY_CHARACTERISTIC_DATA") : null;

        int status_val = 63; // local default
        String status_string = "error"; // default for display

        // act by status code
        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                if (characteristic_data != null)
                {
                    Log.d(TAG, "oBCWC(onBleCharacteristicWriteComplete)...sData:" + characteristic_data);

                    // The base parseWriteResult returns 0, so without an override writeState ends
                    // at 0 and the status text reads "error". Only a return of 62 counts as
                    // complete.
                    status_val = parseWriteResult(characteristic_data);
                    if (status_val == 62)
                        status_string = "complete";
                } else
                {
                    Log.e(TAG, "ERROR: oBCWC(onBleCharacteristicWriteComplete) invalid write characteristic data");
                }
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCWC(onBleCharacteristicWriteComplete) Write device error cmplt code: " + status_code + " " + describeGattError(status_code));
                onWriteError("Write device " + status_string);
                break;
            }
        }

        // set the state and overall status line
        writeState = status_val;
        setStatusText("Write device " + status_string);
    }

    /**
     * convert the low three bytes of an int to a hex ASCII string, high byte first
     *
     * @param ms_value the int to convert
     * @return the byte array, represented as a string
     */
    public static String toThreeByteHex(final int ms_value)
    {
        String result = "";

        try
        {
            // Only bits 0 to 23 are kept, and the output is always six lowercase hex characters.
            // Example: 74565 (0x12345) gives "012345". -1 gives "ffffff" because the masks drop
            // the sign bits.
            int b2 = (ms_value & 0xFF0000) / 0x10000;
            int b1 = (ms_value & 0xFF00) / 0x100;
            int b0 = (ms_value & 0xFF);

            // concatenate onto string
            String b2_string = Integer.toHexString(b2);
            if (b2_string.length() == 1)
                b2_string = "0" + b2_string;
            String b1_string = Integer.toHexString(b1);
            if (b1_string.length() == 1)
                b1_string = "0" + b1_string;
            String b0_string = Integer.toHexString(b0);
            if (b0_string.length() == 1)
                b0_string = "0" + b0_string;
            result = b2_string + b1_string + b0_string;
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: tMSA(toMillisStringArray) ", e);
            result = "";
        }

        // done
        return result;
    }

    /**
     * convert an int to a 2-byte ASCII hex string
     *
     * @param ms_value the int to convert
     * @return the byte array, represented as a string
     */
    public static String toTwoByteHex(final int ms_value)
    {
        String result = "";

        try
        {
            // Only the low 16 bits are kept, giving four lowercase hex characters, high byte
            // first. Example: 300 gives "012c", and 65536 gives "0000".
            int b1 = (ms_value & 0xFF00) / 0x100;
            int b0 = (ms_value & 0xFF);

            // concatenate onto string
            String b1_string = Integer.toHexString(b1);
            if (b1_string.length() == 1)
                b1_string = "0" + b1_string;
            String b0_string = Integer.toHexString(b0);
            if (b0_string.length() == 1)
                b0_string = "0" + b0_string;
            result = b1_string + b0_string;
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: tMSA(toMillisStringArrayTwoBit) ", e);
            result = "";
        }

        // done
        return result;
    }

    /**
     * convert an int to a 2-byte ASCII hex string, high byte first
     *
     * @param delay the int value to convert
     * @return the byte array, represented as a string
     */
    public static String toDelayHex(final int delay)
    {
        String result = "";

        try
        {
            // This is the same encoding as toTwoByteHex. Example: a delay of 1000 gives "03e8".
            int b1 = (delay & 0xFF00) / 0x100;
            int b0 = (delay & 0xFF);

            // concatenate onto string
            String b1_string = Integer.toHexString(b1);
            if (b1_string.length() == 1)
                b1_string = "0" + b1_string;
            String b0_string = Integer.toHexString(b0);
            if (b0_string.length() == 1)
                b0_string = "0" + b0_string;
            result = b1_string + b0_string;
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: tMSA ", e);
            result = "";
        }

        // done
        return result;
    }

    /**
     * handle results of characteristic write start
     *
     * @param status_code status code
     * @param data        data bundle
     */
    private void onWriteStart(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String characteristic_info = (data != null) ? data.getString("BLE_KEY_CHARACTERISTIC_INFO") : null;

        switch (status_code)
        {
            case BluetoothGatt.GATT_SUCCESS:
            {
                writeState = 61;
                setStatusText("Writing device...");
                onWriteStarted();
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCWSt scan code: " + status_code + " info:" + characteristic_info);
                onWriteStartError();
                break;
            }
        }
    }

    /**
     * convert a date string in the form xx/xx/xx to a BCD byte array, returned as a string
     *
     * @param date_string the date string
     * @return the BCD byte array, represented as a string, or an empty string on error
     */
    public static String toDateBcd(final String date_string)
    {
        String result = "";
        // NOTE that the desired output is a string byte array which can be sent as is

        try
        {
            // Example: "1/2/25" gives "010225". Fields stay in the order given, with no reordering
            // into year-month-day.
            String[] digits = date_string.split(Pattern.quote("/"));

            // pad each field to two digits; the device reads them as BCD
            digits[0] = digits[0].length() == 1 ? "0" + digits[0] : digits[0];
            digits[1] = digits[1].length() == 1 ? "0" + digits[1] : digits[1];
            digits[2] = digits[2].length() == 1 ? "0" + digits[2] : digits[2];

            result = digits[0] + digits[1] + digits[2];
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: tMDYSA ", e);
            result = "";
        }
        // done
        return result;
    }

    /**
     * convert a time string to a BCD byte array, returned as a string
     *
     * @param time_string the time string, with 3, 6, 7 or 8 ':'-separated fields
     * @return the concatenated fields, ready for writing to the peripheral, or an empty string
     */
    public static String toRtcBcd(final String time_string)
    {
        String result = "";
        // NOTE that the output is a string equivalent to a byte array; suitable for 'as-is' sending to the peripheral

        try
        {
            // The 6, 7 and 8 field branches join the fields without padding. Callers must pass
            // fields that are already two digits wide, as getLocalTimeString,
            // getLocalTimeStringMillis and getUtcTimeWithDayOfWeek produce. Example:
            // "25:03:07:14:05:09" gives "250307140509".
            String[] digits = time_string.split(Pattern.quote(":"));

            // ensure array is right size
            if (digits.length == 3)
            {
                // current date fields
                Calendar calendar = Calendar.getInstance();
                String year_string = Integer.toString(calendar.get(Calendar.YEAR) - 2000); // by convention
                if (year_string.length() == 1)
                    year_string = "0" + year_string; // make string 2 bytes wide
                String month_string = Integer.toString(calendar.get(Calendar.MONTH) + 1); // Calendar months are 0-11
                if (month_string.length() == 1)
                    month_string = "0" + month_string; // make string 2 bytes wide
                String day_string = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                if (day_string.length() == 1)
                    day_string = "0" + day_string; // make string 2 bytes wide

                // pad each field to two digits
                digits[0] = digits[0].length() == 1 ? "0" + digits[0] : digits[0];
                digits[1] = digits[1].length() == 1 ? "0" + digits[1] : digits[1];
                digits[2] = digits[2].length() == 1 ? "0" + digits[2] : digits[2];

                // today's date before the given time, joined as the six-field case joins them
                result = year_string + month_string + day_string + digits[0] + digits[1] + digits[2];
                Log.d(TAG, "tRBSA(toRtcBcdStringArray)...time:" + result);

            } else if (digits.length == 6)
            {
                result = digits[0] + digits[1] + digits[2] + digits[3] + digits[4] + digits[5];
                Log.d(TAG, "tRBSA(toRtcBcdStringArray)...time:" + result);
            } else if (digits.length == 7)
            {
                result = digits[0] + digits[1] + digits[2] + digits[3] + digits[4] + digits[5] + digits[6];
                Log.d(TAG, "tRBSA(toRtcBcdStringArray)...time:" + result);
            } else if (digits.length == 8)
            {
                result = digits[0] + digits[1] + digits[2] + digits[3] + digits[4] + digits[5] + digits[6] + digits[7];
                Log.d(TAG, "tRBSA(toRtcBcdStringArray)...time:" + result);
            } else
            {
                // Any other field count leaves the result "", and that empty value is what the
                // write methods then send.
                Log.e(TAG, "EXCEPTION: tRBSA(toRtcBcdStringArray) time string length invalid=" + digits.length);
            }
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: tRBSA(toRtcBcdStringArray) ", e);
        }
        // done
        return result;
    }

    /**
     * handle results of connect request
     *
     * @param status_code status code
     */
    private void onConnectComplete(final int status_code)
    {
        switch (status_code)
        {
            case 0:
            {
                // Only status 0 counts as connected. Every other code sets 24, the error state,
                // which cancelPending and dispose treat as not connected.
                connectState = 22;
                onConnected();
                break;
            }

            default:
            {
                connectState = 24;
                setStatusText("Connect error");
                Log.e(TAG, "ERROR: oBCC Bluetooth Connect Error cmplt code: " + status_code + " " + describeGattError(status_code));
                onConnectError();
                break;
            }
        }
    }

    /**
     * handle results of start connect request
     *
     * @param status_code status code
     * @param data        connect event parameter array
     */
    private void onConnectStart(
            final int status_code,
            final Bundle data)
    {
        // extract the data
        String connect_address = (data != null) ? data.getString("BLE_KEY_CONNECT_ADDRESS") : null;

        // handle event
        switch (status_code)
        {
            case 0:
            {
                connectState = 21;
                setStatusText("Connecting to..." + connect_address);
                onConnecting();
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBCSt scan code: " + status_code + " addr:" + connect_address);
                onConnectStartError();
                break;
            }
        }
    }

    /**
     * handle results of disconnect request
     *
     * @param status_code status code
     */
    private void onDisconnectComplete(final int status_code)
    {
        switch (status_code)
        {
            case 0:
            {
                connectState = 20;
                setStatusText("Disconnected");
                onDisconnected();
                break;
            }

            default:
            {
                // A failed disconnect also sets 24, so cancelPending will not post another
                // disconnect for this link.
                connectState = 24;
                setStatusText("Disconnect error");
                Log.e(TAG, "ERROR: oBDtC Bluetooth Disconnect Error cmplt code: " + status_code + " " + describeGattError(status_code));
                onDisconnectError();
                break;
            }
        }
    }

    /**
     * handle results of start disconnect request
     *
     * @param status_code status code
     */
    private void onDisconnectStart(final int status_code)
    {
        switch (status_code)
        {
            case 0:
            {
                connectState = 23;
                setStatusText("Disconnecting...");
                onDisconnectStarted();
                break;
            }

            default:
            {
                Log.e(TAG, "ERROR: oBDtSt scan code: " + status_code);
                onDisconnectStartError();
                break;
            }
        }
    }

    /**
     * write the GPS/RTC mode to the device
     */
    public void writeGpsRtc(byte mode)
    {
        String writeVal;
        // Only 1 gives "01"; any other mode gives "02".
        if (mode == 1)
            writeVal = "01";
        else
            writeVal = "02";
        Log.i(TAG, "INFO: dWRtGpTD(doWriteGpsRtcToDevice) mode " + writeVal);

        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcGpsMode.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcGpsMode.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0,
                0, data);
    }

    /**
     * write a GPS sync request to the device
     *
     * @param delay the delay value
     */
    public void writeGpsSync(final int delay)
    {
        Log.i(TAG, "INFO: dWGPSSync(doWriteGpsSyncToDevice) delay=" + delay);

        // fill characteristic value
        final String writeVal = toDelayHex(delay);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.gpsResync.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.gpsResync.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write the night latch setting to the device
     */
    public void writeNightLatch(byte nl)
    {
        Log.i(TAG, "INFO: dWNLTD(doWriteNightLatchToDevice) nl=" + nl);

        // fill characteristic value
        String writeVal;

        // Only 1 gives "01"; any other value gives "00".
        if (nl == 1)
            writeVal = "01";
        else
            writeVal = "00";

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.nightLatch.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.nightLatch.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write off cycle to device
     *
     * @param off_cycle the off cycle
     */
    public void writeOffCycle(final int off_cycle)
    {
        Log.i(TAG, "INFO: dWOffCTD(doWriteOffCycleToDevice) start time=" + off_cycle);

        // fill characteristic value
        final String writeVal = toThreeByteHex(off_cycle);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.offCycle.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.offCycle.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write on cycle to device
     *
     * @param on_cycle the on cycle
     */
    public void writeOnCycle(final int on_cycle)
    {
        Log.i(TAG, "INFO: dWOnCTD(doWriteOnCycleToDevice) start time=" + on_cycle);

        // fill characteristic value
        final String writeVal = toThreeByteHex(on_cycle);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.onCycle.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.onCycle.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write relay delay to device
     *
     * @param value the relay delay
     */
    public void writeRelayDelay(final int value)
    {
        Log.i(TAG, "INFO: write relay delay start, time = " + value);

        // fill characteristic value
        final String writeVal = toTwoByteHex(value);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.relayDelay.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.relayDelay.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write selected relay to device
     *
     * @param value the relay value
     */
    public void writeRelaySelector(final byte value)
    {
        Log.i(TAG, "INFO: dWGPSSync (doWriteRelaySelectorToDevice) = " + value);

        // set the characteristic value
        String writeVal;
        if (value == 1)
        {
            writeVal = "01";
        } else
        {
            writeVal = "00";
        }
        Log.i(TAG, "INFO: Update Relay Selector set to: " + writeVal);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.relay.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.relay.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write a RTC flag request to the device
     *
     * @param flag the flag to write
     */
    public void writeRtcFlag(final int flag)
    {
        Log.i(TAG, "INFO: dWRFTD(doWriteRtcFlagToDevice) start flag=" + flag);

        // fill the message to send
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcFlag.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcFlag.getCharacteristicUuid());
        // The flag is written in decimal without padding. Example: 1 gives "1" and 12 gives "12".
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", Integer.toString(flag));
        sendMessage(70, 0, 0, data);
    }

    /**
     * write local time to device
     *
     * @param time_string the time string
     * @param delay       the delay passed to the service as the first message parameter
     */
    public void writeRtcTime(
            final String time_string,
            final int delay)
    {
        Log.i(TAG, "INFO: dWRTTD(doWriteRtcTimeToDevice) start time=" + time_string + " delay=" + delay);

        // fill characteristic value
        final String writeVal = toRtcBcd(time_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcTimeWrite.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        // The delay goes to the service as arg1 of the write message 70, rather than into the
        // characteristic data.
        sendMessage(70, delay, 0, data);
    }

    /**
     * write local time (w milliseconds) to device
     *
     * @param time_string the time string
     * @param delay       the delay passed to the service as the first message parameter
     */
    public void writeRtcTimeWithMilliseconds(
            final String time_string,
            final int delay)
    {
        Log.i(TAG, "INFO: dWRTTD(doWriteRtcTimeWithMillisecondsToDevice) start time=" + time_string + " delay=" + delay);

        // fill characteristic value
        final String writeVal = toRtcBcd(time_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcTimeWrite.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        // This is sent as message 73 instead of 70, with the delay in arg1. The characteristic is
        // the same as in writeRtcTime.
        sendMessage(73, delay, 0, data);
    }

    /**
     * write UTC time to device
     *
     * @param time_string the time string
     * @param delay       the delay passed to the service as the first message parameter
     */
    public void writeRtcUtcTime(
            final String time_string,
            final int delay)
    {
        Log.i(TAG, "INFO: dWRTTD(doWriteRtcUtcTimeToDevice) start time=" + time_string + " delay=" + delay);

        // fill characteristic value
        final String writeVal = toRtcBcd(time_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcTimeWrite.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcTimeWrite.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        // This is sent as message 72 instead of 70, with the delay in arg1.
        sendMessage(72, delay, 0, data);
    }

    /**
     * write the start date to device
     *
     * @param date_string the date string, with '/'-separated fields
     */
    public void writeStartDate(final String date_string)
    {
        Log.i(TAG, "INFO: dWStDTD(doWriteStartDateToDevice) start date=" + date_string);

        // fill characteristic value
        final String writeVal = toDateBcd(date_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.startDate.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.startDate.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write the start time to device
     *
     * @param start_time_string the start time string, formatted as hh:mm
     */
    public void writeStartTime(final String start_time_string)
    {
        Log.i(TAG, "INFO: dWStTTD(doWriteStartTimeToDevice) start time=" + start_time_string);

        // fill characteristic value
        final String writeVal = toHourMinuteBcd(start_time_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.startTime.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.startTime.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        Log.i(TAG, "toHourMinuteStringArray: " + writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write the stop date to device
     *
     * @param date_string the date string, with '/'-separated fields
     */
    public void writeStopDate(final String date_string)
    {
        Log.i(TAG, "INFO: dWSpDTD(doWriteStopDateToDevice) start date=" + date_string);

        // fill characteristic value
        final String writeVal = toDateBcd(date_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.stopDate.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.stopDate.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write the stop time to device
     *
     * @param stop_time_string the stop time string, formatted as hh:mm
     */
    public void writeStopTime(final String stop_time_string)
    {
        Log.i(TAG, "INFO: dWSpTTD(doWriteStopTimeToDevice) start time=" + stop_time_string);

        // fill characteristic value
        final String writeVal = toHourMinuteBcd(stop_time_string);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.stopTime.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.stopTime.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * write a sync request to the device
     *
     * @param flag the flag to write
     */
    public void writeSyncFlag(final int flag)
    {
        Log.i(TAG, "INFO: dWSTD(doWriteSyncToDevice) start flag=" + flag);

        // fill the message to send
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.syncFlag.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.syncFlag.getCharacteristicUuid());
        // Decimal without padding, as in writeRtcFlag.
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", Integer.toString(flag));
        sendMessage(70, 0, 0, data);
    }

    /**
     * gets the device, or null, at a BLE address
     *
     * @param address the device address
     * @return the device, or null
     */
    public BleDeviceConfig getDevice(final String address)
    {
        BleDeviceConfig result = null;

        if (bleService != null)
        {
            // Returns null until the service has been acquired, and also when the registry has no
            // device at the address.
            result = bleService.getDeviceRegistry().findDeviceByAddress(address);
        }

        // done
        return result;
    }

    // BLE separator
    public static String separator = "#";

    /**
     * extracts the value after the last {@link #separator} in a string
     *
     * @param field_value_string the string
     * @return the extracted value, or null
     */
    public static String getValueAfterSeparator(final String field_value_string)
    {
        String result = null;

        // extract value from string using BLE field separator
        if (field_value_string != null)
        {
            // The value is taken after the last separator. Example: "a#b#c" gives "c", and "abc#"
            // gives "". Null input, or input with no separator, gives null.
            int index = field_value_string.lastIndexOf(separator);
            if (index >= 0)
            {
                result = field_value_string.substring(index + 1);
            }
        }

        // done
        return result;
    }

    /**
     * send a message with one string parameter.
     * Note: requires service object
     *
     * @param msg   the message type ID
     * @param arg1  the first message parameter
     * @param arg2  the 2nd message parameter
     * @param key   the key to use for the parameter
     * @param value the value to assign
     */
    public void sendMessageWithData(
            final int msg,
            final int arg1,
            final int arg2,
            final String key,
            final String value)
    {
        // fill the message to send
        final Bundle data =(value != null) ? new Bundle() : null;
        // A null value sends no bundle at all, and the key is then ignored. A null key with a
        // non-null value stores the value under BLE_KEY_GENERIC_STRING.
        if (data != null)
        {
            data.putString((key != null) ? key :
                    "BLE_KEY_GENERIC_STRING", value);
        }
        sendMessage(msg, arg1, arg2, data);
    }

    /**
     * posts a delayed connect request
     *
     * @param address the device address
     */
    public void postConnect(final String address)
    {
        // The 800 ms delay counts from the moment of posting. The request runs on the thread that
        // built this object and is sent to the service as message 20, carrying the address under
        // BLE_KEY_CONNECT_ADDRESS.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "sPC...connecting to address:" + address);
                sendMessageWithData(
                        20, 0, 0,
                        "BLE_KEY_CONNECT_ADDRESS", address);

            }
        }, 800);
    }

    /**
     * checks if the passed device is connected
     *
     * @param mcm_device the config of the device being checked for connection
     * @return true if the device is connected
     */
    public boolean isDeviceConnected(BleDeviceConfig mcm_device)
    {
        boolean result = false;
        // check for connection
        if (bleService != null)
        {
            // check device address
            result = bleService.checkDevice(mcm_device);
        }
        // done
        return result;
    }

    /**
     * request to disconnect from the current connection
     */
    public void postDisconnect()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "sPD...disconnecting...");
                sendMessageWithData(30,
                        0, 0, null, null);
            }
        }, 300);
    }

    /**
     * attempts to bind to the Bluetooth LE service
     *
     * @param context the main context
     */
    public void bindService(Context context)
    {
        Log.d(TAG, "bindToBluetoothLeService " + BluetoothLeService.class.getSimpleName());

        // bind service in client UI
        Intent intent = new Intent(context, BluetoothLeService.class);
        // bind to service - this leads to onServiceConnected being called
        boolean ret = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        // bindService returns false when the service cannot be bound. In that case
        // onServiceConnected never runs and bound stays false.
        if (!ret)
        {
            Log.e(TAG, "ERROR bTBLS...could not bind to " + BluetoothLeService.class.getSimpleName());
        }
    }

    /**
     * posts a delayed initialize request
     *
     * @param delay_time the time, in milliseconds, to delay the initialize request; negative for 200
     */
    public void postInitialize(int delay_time)
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "sPStI(sendPostedStartInitialize)...initializing");
                setStatusText("Initializing...");
                sendMessageWithData(1, 0, 0, null, null);

            }
        }, (delay_time >= 0) ? delay_time : 200);
    }

    /**
     * starts the background service
     *
     * @param ctx the app context
     * @return true if the service was found
     */
    public boolean startAndCheckService(Context ctx)
    {
        boolean result = true;
        ComponentName service_name = ctx.startService(new Intent(ctx, BluetoothLeService.class));
        // Context.startService returns null when no matching service component exists, and that is
        // what yields false here.
        if (service_name == null)
        {
            Log.e(TAG, "ERROR: cISIR(checkIfServiceIsRunning) could not find service: " + BluetoothLeService.class);
            result = false;
        }

        // done
        return result;
    }

    /**
     * request to stop an active scan
     */
    public void postStopScan()
    {
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "sPSpS(sendPostedStopScan)...stop scanning...");
                sendMessageWithData(11,
                        0, 0, null, null);
            }
        }, 0);
    }

    /**
     * called prior to destruction
     */
    public void dispose()
    {
        // disable scan and connection (may take time to complete)
        if (scanState == 11)
        {
            // Unlike cancelPending, dispose sends the stop and disconnect requests at once instead
            // of posting them. This way they are queued to the service before the handler could be
            // discarded.
            Log.d(TAG, "dD...stop scanning...");
            sendMessageWithData(11,
                    0, 0, null, null);
        }
        if (connectState == 22)
        {
            Log.d(TAG, "dD...disconnecting...");
            sendMessageWithData(30,
                    0, 0, null, null);
        }
    }

    protected void onDisconnectStartError()
    {
    }

    /**
     * called during device disconnect processing
     */
    protected void onDisconnectStarted()
    {
    }

    protected void onDiscoverError()
    {
    }

    protected void onDiscoverSuccess()
    {
    }

    protected void onDiscoverStartError()
    {
    }

    protected void onDiscoverStarted()
    {
    }

    protected void onBluetoothEnableRequired()
    {
    }

    protected void onInitialized()
    {
    }

    protected void onScanFailed()
    {
    }

    protected void onScanComplete(int data)
    {
    }

    protected void onScanTimeout()
    {
    }

    protected void onScanStartError()
    {
    }

    protected void onScanStarted()
    {
    }

    protected void onScanStopError()
    {
    }

    protected void onScanStopped()
    {
    }

    /**
     * sets whether completion errors are passed to the completion handlers instead of {@link #onRequestComplete}
     *
     * @param suppressed the new flag value
     */
    public void setSuppressed(boolean suppressed)
    {
        // This takes effect on the next completion message and is not reset by unbindService.
        this.suppressed = suppressed;
    }

    /**
     * called after the service is bound
     */
    protected void onServiceBound()
    {
    }

    protected void onServiceUnbound()
    {
    }

    /**
     * Receives the message ID, or 12 for a failed scan, along with the status code. report is
     * false for read, write, set-notification and discover failures that arrive while not
     * connected.
     */
    protected void onRequestComplete(
            int request,
            int status_code,
            boolean report)
    {
    }

    /**
     * called when there was an error reading a property value
     *
     * @param text the error text
     */
    protected void onReadError(String text)
    {
    }

    protected int parseReadValue(String text)
    {
        return 0;
    }

    protected void onReadStartError()
    {
    }

    protected void onReadStarted()
    {
    }

    protected void onSetNotifyError(String text)
    {
    }

    /**
     * called with the data of a completed notification setup
     *
     * @param text the received data
     */
    protected void onNotifyDataReceived(String text)
    {
    }

    protected void onSetNotifyStartError()
    {
    }

    protected void onSetNotifyStarted()
    {
    }

    protected void onWriteError(final String text)
    {
    }

    protected int parseWriteResult(final String text)
    {
        return 0;
    }

    protected void onWriteStartError()
    {
    }

    protected void onWriteStarted()
    {
    }

    protected void setStatusText(String text)
    {
    }

    protected void onConnectError()
    {
    }

    protected void onConnected()
    {
    }

    protected void onConnectStartError()
    {
    }

    protected void onConnecting()
    {
    }

    protected void onDisconnectError()
    {
    }

    protected void onDisconnected()
    {
    }

    /**
     * cancels pending scan and connection, then connects to a device
     *
     * @param address the device address
     */
    public void reconnect(final String address)
    {
        // The order of posts matters. cancelPending posts stop-scan at 0 ms and disconnect at 300
        // ms, and postConnect posts the connect at 800 ms. The handler runs them in due-time
        // order, so the connect request reaches the service last.
        cancelPending();

        // connect to the current address:
        postConnect(address);
    }

    public boolean setMcmDeviceSerialNumber(final String serialNumber, final String address)
    {
        boolean result = false;
        // Any exception in this method is logged and gives false. True is returned only after an
        // alias has been set.
        try
        {
            int index = serialNumber.indexOf(BleDataUtils.delimiter);
            String serialNumberUid = null;
            if (index >= 0)
                serialNumberUid = serialNumber.substring(0, index);
            if (serialNumberUid != null)
            {
                // The input is expected as the characteristic UUID, then BleDataUtils.delimiter, then
                // a value after the last separator. The text before the first delimiter must equal
                // the serial-number characteristic UUID.
                if (serialNumberUid.equals(BleDeviceConfig.serialNumber.getCharacteristicUuid()))
                {
                    BleDeviceConfig mcmDevice;
                    // set the device serial number if read
                    mcmDevice = getDevice(address);
                    String readValue = getValueAfterSeparator(serialNumber);
                    mcmDevice.setAlias(readValue);
                    result = true;

                    Log.i(TAG, "sMDSN(setMcmDeviceSerialNumber) serial number: " + readValue + " for device at addr: " + address + " (uuid: " + serialNumberUid + ")");
                }
                else // non-serial-number characteristic 
                {
                    Log.e(TAG, "ERROR: sMDSN(setMcmDeviceSerialNumber) read characteristic not for serial number: " + serialNumberUid);
                }

            } else
            {
                Log.e(TAG, "ERROR: sMDSN(setMcmDeviceSerialNumber) invalid read characteristic UUID");
            }
        } catch (Exception e)
        {
            Log.e(TAG, "EXCEPTION: sMDSN(setMcmDeviceSerialNumber)", e);
        }

        // done
        return result;
    }

    /**
     * This only posts the requests, and only when scanState is 11 (scanning) or connectState is 22
     * (connected). The state fields change later, when the service answers with stop and
     * disconnect results.
     */
    public void cancelPending()
    {
        // disable scanning and connection if in progress (may take time to complete)
        if (scanState == 11)
        {
            postStopScan();
        }
        if (connectState == 22)
        {
            postDisconnect();
        }
    }

    // asks the user to enable Bluetooth; the result arrives in the activity's onActivityResult callback
    protected void requestBluetoothEnable(Activity activity)
    {
        if (activity != null)
        {
            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A null activity does nothing. The result of the enable request arrives with request
            // code 10001.
            activity.startActivityForResult(enableBleIntent, 10001);
        }
    }

    /**
     * read the battery level (2A19) from the device
     */
    public void readBatteryPercent()
    {
        Log.i(TAG, "INFO: doReadFirmwareVersionFromDevice");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.batteryPercent.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.batteryPercent.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    /**
     * read the days of the week from the device
     */
    public void readDotw()
    {
        Log.i(TAG, "INFO: dRDOTWFD(doReadDotwFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.daysOfWeek.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.daysOfWeek.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    /**
     * read the firmware characteristic from the device
     */
    public void readFirmware()
    {
        Log.i(TAG, "INFO: FirmwareVersionFromDevice");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.firmware.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.firmware.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    /**
     * read the GPS/RTC mode from the device
     */
    public void readGpsRtc()
    {
        Log.i(TAG, "INFO: dRRtGpFD(doReadGpsRtcFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcGpsMode.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcGpsMode.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    /**
     * read the GPS sync value from the device
     */
    public void readGpsSync()
    {
        Log.i(TAG, "INFO: dRRtGpFD(doReadGpsSyncFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.gpsResync.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.gpsResync.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    /**
     * read the night latch setting from the device
     */
    public void readNightLatch()
    {
        Log.i(TAG, "INFO: dRNLFD(doReadNightLatchFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.nightLatch.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.nightLatch.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Log.d(TAG, "onServiceConnected to:" + ((name != null) ? name.getClassName() : "UNKNOWN"));
        // The messenger is set before acquireService and onServiceBound run, so sendMessage works
        // from inside onServiceBound. sendMessage needs both the messenger and bleService to be
        // non-null.
        messenger = new Messenger(service);
        BleServiceConnection.this.acquireService();
        bound = true;
        // bound becomes true only here, when the system calls back asynchronously after
        // bindService. It is not set when bindService returns.
        onServiceBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Log.d(TAG, "onServiceDisconnected from:" + ((name != null) ? name.getClassName() : "UNKNOWN"));
        // bound, messenger and bleService are left as they were. Only unbindService clears them.
        // The system calls this when the service process stops unexpectedly, not after a normal
        // unbind.
        onServiceUnbound();
    }

    // read the off cycle from the device
    public void readOffCycle()
    {
        Log.i(TAG, "INFO: dROffCFD(doReadOffCycleFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.offCycle.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.offCycle.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    /**
     * unbind from the Bluetooth service, and remove the UI handler from the service
     *
     * @param context the main context
     */
    public void unbindService(Context context)
    {
        Log.d(TAG, "unbindFromBluetoothLeService bnd=" + bound);

        // Unbinding without an active binding makes Context.unbindService throw
        // IllegalArgumentException, which is why bound guards this call. releaseService and the
        // state reset still run when bound is false.
        if (bound)
        {
            context.unbindService(BleServiceConnection.this);
        }
        BleServiceConnection.this.releaseService(); // remove all handler links

        // clear flags and variables
        bound = false;
        bleService = null;
        messenger = null;
        // Every state goes back to its base value (10, 20, 30, 40, 50, 60), the same values the
        // constructor leaves, so a later bind starts from idle.
        scanState = 10;
        connectState = 20;
        discoverState = 30;
        writeState = 60;
        readState = 40;
        setNotifyState = 50;
    }

    /**
     * forwards service messages to the connection without holding a strong reference to it
     */
    private static class ServiceMessageHandler extends Handler
    {
        /**
         * This is a weak reference, so the service's list of UI handlers does not keep this
         * connection, or a UI subclass of it, alive. Once the connection has been collected,
         * incoming messages are dropped without any effect.
         */
        private final WeakReference<BleServiceConnection> connection;

        ServiceMessageHandler(BleServiceConnection instance)
        {
            connection = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BleServiceConnection bleConnection = connection.get();
            // The result of dispatchMessage is not used, so unknown message IDs are only logged.
            if (bleConnection != null)
            {
                bleConnection.dispatchMessage(msg);
            }
        }
    }

    // read the on cycle from the device
    public void readOnCycle()
    {
        Log.i(TAG, "INFO: dROnCFD(doReadOnCycleFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.onCycle.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.onCycle.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read relay delay from device
    public void readRelayDelay()
    {
        Log.i(TAG, "INFO: read relay delay start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.relayDelay.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.relayDelay.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read selected relay from device
    public void readRelaySelector()
    {
        Log.i(TAG, "ReadingRelaySelectorFromDevice");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.relay.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.relay.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read current RTC time from device
    public void readRtcTime()
    {
        Log.i(TAG, "INFO: dRRTFD(doReadRtcTimeFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.rtcTimeRead.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.rtcTimeRead.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read the serial number from the device
    public void readSerialNumber()
    {
        Log.i(TAG, "INFO: dRSNFD(doReadSerialNumberFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.serialNumber.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.serialNumber.getCharacteristicUuid());
        sendMessage(50, 600, 0, data);
    }

    // read the start date
    public void readStartDate()
    {
        Log.i(TAG, "INFO: dRStDFD(doReadStartDateFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.startDate.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.startDate.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read the start time
    public void readStartTime()
    {
        Log.i(TAG, "INFO: dRStTFD(doReadStartTimeFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.startTime.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.startTime.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read the stop date
    public void readStopDate()
    {
        Log.i(TAG, "INFO: dRSpDFD(doReadStopDateFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.stopDate.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.stopDate.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }

    // read the stop time
    public void readStopTime()
    {
        Log.i(TAG, "INFO: dRSpTFD(doReadStopTimeFromDevice) start");

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.stopTime.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.stopTime.getCharacteristicUuid());
        sendMessage(50, 0, 0, data);
    }


    public void writeDotw(final byte[] days)
    {
        String writeVal = encodeDays(days);
        Log.i(TAG, "INFO: dWDOTWTD(doWriteDotwToDevice) days " + writeVal);

        // build message data
        final Bundle data = new Bundle();
        data.putString("BLE_KEY_LIST_SERVICE_UUID", BleDeviceConfig.daysOfWeek.getServiceUuid());
        data.putString("BLE_KEY_LIST_CHARACTERISTIC_UUID", BleDeviceConfig.daysOfWeek.getCharacteristicUuid());
        data.putString("BLE_KEY_CHARACTERISTIC_DATA", writeVal);
        sendMessage(70, 0, 0, data);
    }

    /**
     * describes a service result status code
     *
     * @param status_code  the status code
     * @return the description
     */
    public static String describeStatus(final int status_code)
    {
        // Codes not listed here, 0 included, are described as "No Error".
        String status_string = "No Error"; // initialize

        switch (status_code)
        {
            case 100003:
                status_string = "scan failed";
                break;
            case 100002:
                status_string = "scan timeout";
                break;
            case 1001:
                status_string = "BLE not supported";
                break;
            case 1002:
                status_string = "obtaining system Bluetooth manager";
                break;
            case 1003:
                status_string = "obtaining system Bluetooth adapter";
                break;
            case 1004:
                status_string = "Bluetooth not enabled";
                break;
            case 1005:
                status_string = "Bluetooth cannot be enabled";
                break;
            case 1006:
                status_string = "unspecified device address";
                break;
            case 1007:
                status_string = "device not found";
                break;
            case 1008:
                status_string = "attempting to connect to device";
                break;
            case 1009:
                status_string = "attempting to reconnect to device";
                break;
            case 1010:
                status_string = "not connected to a device";
                break;
            case 1011:
                status_string = "scanning for devices";
                break;
            case 1012:
                status_string = "discovering device services";
                break;
            case 1014:
                status_string = "invalid services found for connected device";
                break;
            case 1015:
                status_string = "no services found for connected device";
                break;
            case 1021:
                status_string = "reading property on connected device";
                break;
            case 1022:
                status_string = "setting property notification on connected device";
                break;
            case 1023:
                status_string = "writing property on connected device";
                break;
        }

        // done
        return status_string;
    }

    /**
     * describes a GATT error code
     *
     * @param status_code  the status code
     * @return the description
     */
    public static String describeGattError(final int status_code)
    {
        String status_string;

        switch (status_code)
        {
            // GATT errors
            case BluetoothGatt.GATT_SUCCESS:
                status_string = "GATT no error";
                break;

            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                status_string = "read operation not permitted ";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                status_string = "write operation not permitted ";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                status_string = "insufficient authentication for operation ";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                status_string = "request not supported";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                status_string = "insufficient encryption for operation";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                status_string = "read or write operation requested with invalid offset";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                status_string = "write operation exceeds maximum length of attribute";
                break;
            case BluetoothGatt.GATT_FAILURE:
                status_string = "GATT operation failed errors not specified";
                break;

            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                status_string = "remote device connection is congested";
                break;

            // Any code not listed, including service codes such as 1001, is described as
            // unspecified.
            default:
                status_string = "GATT unspecified error";
                break;
        }

        // done
        return status_string;
    }

    /**
     * describes a message type ID
     * @param msg_type the message ID
     * @return the description
     */
    public static String describeMessageType(final int msg_type)
    {
        String status_string;

        switch (msg_type)
        {
            case 1:
                status_string = "initializing";
                break;
            case 2:
                status_string = "closing connection";
                break;
            case 20:
                status_string = "starting device connect";
                break;
            case 21:
                status_string = "completing device connect";
                break;
            case 30:
                status_string = "starting device disconnect";
                break;
            case 31:
                status_string = "completing device disconnect";
                break;
            case 40:
                status_string = "starting device service discovery";
                break;
            case 41:
                status_string = "completing device service discovery";
                break;
            case 50:
                status_string = "starting device property read";
                break;
            case 51:
                status_string = "completing device property read";
                break;
            case 60:
                status_string = "starting device property setup";
                break;
            case 61:
                status_string = "completing device property setup";
                break;
            case 70:
                status_string = "starting device property write";
                break;
            case 71:
                status_string = "completing device property write";
                break;
            case 10:
                status_string = "starting scan";
                break;
            case 11:
                status_string = "stopping scan";
                break;
            case 12:
                status_string = "completing Scan";
                break;
            default:
                // Unknown message IDs give an empty string rather than null.
                status_string = "";
                break;
        }

        // done
        return status_string;
    }
}
