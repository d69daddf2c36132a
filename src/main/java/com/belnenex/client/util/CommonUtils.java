/*
 * Formats times for display and turns a hex PIN into a dotted IPv4 address. The day checks compare
 * calendar days rather than 24-hour spans. They truncate both instants to local midnight and
 * divide the gap by one day.
 */
package com.belnenex.client.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    /** mm:ss, or hh:mm:ss from one hour on. */
    public static String formatDuration(long ms) {
        // Integer division drops the leftover milliseconds. For example, 3725400 ms gives 3725 s,
        // which is 1 h, 2 min and 5 s, printed as "01:02:05". Hours are not wrapped, so 25 hours
        // shows as "25:00:00".
        long totalSeconds = ms / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static boolean isToday(long millis) {
        return daysAgo(millis) == 0;
    }

    public static boolean isYesterday(long millis) {
        return daysAgo(millis) == 1;
    }

    public static String getFormatTime(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A PIN of letters is the TV's address written as eight hex digits, two for each octet:
     * "C0A80132" is 192.168.1.50. Anything else gives "" (no address).
     */
    public static String charToIP(String pin) {
        // The pattern requires exactly eight hex digits, so null, shorter, longer or non-hex input
        // returns before any parsing.
        if (pin == null || !pin.matches("[0-9A-Fa-f]{8}")) {
            return "";
        }
        StringBuilder ip = new StringBuilder();
        for (int i = 0; i < 8; i += 2) {
            if (i > 0) {
                ip.append('.');
            }
            // Two hex digits always parse to 0..255, so every octet is in range without a further
            // check.
            ip.append(Integer.parseInt(pin.substring(i, i + 2), 16));
        }
        return ip.toString();
    }

    private static long daysAgo(long millis) {
        // A timestamp on a later day than today gives a negative count, which neither isToday nor
        // isYesterday matches.
        return (startOfDay(System.currentTimeMillis()) - startOfDay(millis)) / (24L * 3600 * 1000);
    }

    /**
     * Calendar.getInstance uses the device's default time zone, so "day" means the local calendar
     * day.
     */
    private static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
