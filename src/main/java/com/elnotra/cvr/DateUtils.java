/*
 * Converts between ISO 8601 strings and Calendar or millisecond values, parsing with an RFC 822
 * style zone and formatting in UTC.
 */
package com.elnotra.cvr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils {

    public static Calendar parseIso8601(String isoDate) {
        Calendar date = GregorianCalendar.getInstance();

        // Example: "2021-05-04T10:20:30Z" becomes "2021-05-04T10:20:30+00:00". Dropping index 22,
        // the colon of the offset, then gives "+0000", the form the Z pattern accepts.
        String dateString = isoDate.replace("Z", "+00:00");
        try {
            dateString = dateString.substring(0, 22) + dateString.substring(23); // to get rid of the ":"
        } catch (IndexOutOfBoundsException e) {
            // A string too short to cut is parsed as it is, and the method returns null if that
            // parse fails.
            System.err.println("ISO8601 date toCalendar(): Invalid length");
        }

        Date parsed;

        try {
            parsed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        date.setTime(parsed);

        return date;
    }

    public static String formatIso8601(long timestamp) {
        Date date = new Date(timestamp);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

        df.setTimeZone(tz);
        return df.format(date);
    }
}
