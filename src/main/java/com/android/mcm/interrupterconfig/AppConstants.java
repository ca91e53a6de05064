/*
 * Constants shared by implementing classes: fixed byte arrays, preference key names for date,
 * time, cycle and weekday settings, and notice strings built with the current year.
 */
package com.android.mcm.interrupterconfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public interface AppConstants {
    byte[] zeroBytes7 = new byte[]{0, 0, 0, 0, 0, 0, 0};
    byte[] pattern6 = new byte[]{0, 0, 0, 18, 0, 0};
    byte[] pattern3 = new byte[]{18, 0, 0};
    byte[] pattern2 = new byte[]{18, 0};
    byte[] zeroBytes3 = new byte[]{0, 0, 0};
    byte[] zeroBytes2 = new byte[]{0, 0};
    String[] dateTimeKeys = new String[]{"startDateKey", "endDateKey", "startTimeKey", "endTimeKey", "onCycleKey", "offCycleKey"};
    /**
     * The weekday keys run from Sunday to Saturday in array order.
     */
    String[] weekdayKeys = new String[]{"sundayKey", "mondayKey", "tuesdayKey", "wednesdayKey", "thursdayKey", "fridayKey", "saturdayKey"};
    /**
     * The calendar is read once, when the interface is initialised, so the year in the notice
     * stays fixed until the process restarts.
     */
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
    String currentYear = yearFormat.format(calendar.getTime());
    String copyrightNotice = "© " + currentYear + " Example Ltd";
    String versionInfo = copyrightNotice + "\nVersion: 2.7.3\nLast Updated: 12/11/2023";
}
