/*
 * Formats the current time or epoch milliseconds with fixed patterns, parses dates and
 * colon-separated clock strings back into numbers, and builds the device's time-sync command.
 * Every formatter and parser is created per call, so no SimpleDateFormat instance is shared
 * between threads. Locale.US keeps the digits ASCII whatever the phone's language.
 */
package com.belritro.xiaobo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dates and times as the screens and the device write them, in the phone's time zone.
 */
public class TimeUtils {

    private static String format(String pattern, Date date) {
        // No time zone is set, so the phone's default zone applies.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Today, "yyyy-MM-dd". */
    public static String todayDate() {
        return format("yyyy-MM-dd", new Date());
    }

    /** Tomorrow, "yyyy-MM-dd". */
    public static String tomorrowDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar carries the extra day across the end of a month or year.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return format("yyyy-MM-dd", calendar.getTime());
    }

    /** Now, "HH:mm". */
    public static String currentHourMinute() {
        return format("HH:mm", new Date());
    }

    /** Now, "HH:mm:ss". */
    public static String currentTime() {
        return format("HH:mm:ss", new Date());
    }

    /** Today, "MM-dd". */
    public static String formatMonthDay() {
        return format("MM-dd", new Date());
    }

    /** Today's day of the month, "dd". */
    public static String formatDayOfMonth() {
        return format("dd", new Date());
    }

    /** Epoch milliseconds as "yyyy-MM-dd". */
    public static String formatDate(long millis) {
        return format("yyyy-MM-dd", new Date(millis));
    }

    /** Epoch milliseconds as "HH:mm". */
    public static String formatHourMinute(long millis) {
        return format("HH:mm", new Date(millis));
    }

    /** A duration in seconds as "mm:ss", or "H:mm:ss" from one hour on. */
    public static String formatSecondsClock(long seconds) {
        if (seconds >= 3600) {
            // 3725 seconds gives "1:02:05" and 125 gives "02:05". Below an hour, the minutes can
            // reach 59, so 3599 gives "59:59".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Local midnight of a "yyyy-MM-dd" date in epoch milliseconds; month and day may be
     * unpadded. 0 when the text is not such a date.
     */
    public static long parseDateMillis(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient, so an out-of-range month or day fails instead of rolling over. parse reads
        // from the start of the text and ignores anything after a full date.
        dateFormat.setLenient(false);
        try {
            // The result is local midnight, so the value depends on the phone's time zone.
            return dateFormat.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** "H:mm" or "H:mm:ss" as seconds since midnight; 0 when it is not such a time. */
    public static long parseHoursMinutes(String time) {
        long seconds = parseClock(time);
        // Two fields are read as hours and minutes and then scaled to seconds: "7:30" gives 450,
        // then 27000. Three fields are already seconds. A failed parse stays 0 after scaling.
        return time.split(":").length == 2 ? seconds * 60 : seconds;
    }

    /** "HH:mm:ss" as seconds since midnight; 0 when it is not such a time. */
    public static long parseHoursMinutesSeconds(String time) {
        // Shares parseClock with parseMinutesSeconds, so the field count is not checked here:
        // "02:03" gives 123.
        return parseClock(time);
    }

    /** "mm:ss" as seconds; 0 when it is not such a time. */
    public static long parseMinutesSeconds(String time) {
        return parseClock(time);
    }

    /** Colon-separated fields read in base 60: "1:02:03" gives 3723, "02:03" gives 123. */
    private static long parseClock(String time) {
        long value = 0;
        try {
            for (String field : time.split(":")) {
                // trim allows spaces around fields, and parseInt accepts a sign, so "-1:00" gives
                // -60. split drops trailing empty fields, so "5:" is one field and gives 5.
                value = value * 60 + Integer.parseInt(field.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return value;
    }

    /**
     * The command that sets the device's clock to the phone's: "system"/"syncTime" with the
     * date ("yyyy-MM-dd") and time ("HH:mm:ss").
     */
    public static String buildSystemCommandJson() {
        JSONObject payload = new JSONObject();
        // One Date supplies both fields, so the date and the time cannot fall on either side of
        // midnight.
        Date now = new Date();
        try {
            payload.put("command_type", "system");
            payload.put("command", "syncTime");
            payload.put("mac", NetworkUtils.getDeviceMac());
            payload.put("date", format("yyyy-MM-dd", now));
            payload.put("time", format("HH:mm:ss", now));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return String.valueOf(payload);
    }
}
