/*
 * Pins TimeUtils with worked values: clock texts to seconds since midnight, dates to the
 * milliseconds of the day's start, and both back to padded text.
 */
package com.belritro.xiaobo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The times and dates that the memo, player and music screens parse and compare.
 */
public class TimeUtilsTest {

    @Test
    public void parsesTheTextsTheScreensWrite() {
        // The memo screens compare a picked "H:mm" with a spoken "HH:mm:ss" and with one day.
        assertEquals(9 * 3600 + 5 * 60, TimeUtils.parseHoursMinutes("9:05"));
        assertEquals(TimeUtils.parseHoursMinutes("9:05"), TimeUtils.parseHoursMinutes("09:05:00"));
        // 24:00:00 gives 86400 rather than wrapping to 0, so an end of day sorts after every
        // earlier time.
        assertEquals(86400, TimeUtils.parseHoursMinutes("24:00:00"));
        // 12 × 3600 = 43200.
        assertEquals(43200, TimeUtils.parseHoursMinutesSeconds("12:00:00"));
        // The music service takes a track as finishing when end minus elapsed is one second.
        assertEquals(1, TimeUtils.parseMinutesSeconds("03:25") - TimeUtils.parseMinutesSeconds("03:24"));
        // Empty text gives 0 rather than throwing.
        assertEquals(0, TimeUtils.parseMinutesSeconds(""));
        // Date pickers write unpadded dates; the memo screens subtract today's.
        assertEquals(TimeUtils.parseDateMillis("2024-03-05"), TimeUtils.parseDateMillis("2024-3-5"));
        // Consecutive dates differ by exactly 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L,
                TimeUtils.parseDateMillis("2024-03-06") - TimeUtils.parseDateMillis("2024-03-05"));
    }

    @Test
    public void formatsAsTheDeviceAndScreensRead() {
        long day = TimeUtils.parseDateMillis("2024-03-05");
        // 9 hours past the start of the day still formats as the same date.
        assertEquals("2024-03-05", TimeUtils.formatDate(day + 9 * 3600 * 1000L));
        assertEquals("09:05", TimeUtils.formatHourMinute(day + (9 * 3600 + 5 * 60) * 1000L));
        // 205 s is 3 min 25 s, which formats as "03:25".
        assertEquals("03:25", TimeUtils.formatSecondsClock(205));
    }
}
