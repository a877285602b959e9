/*
 * Static settings and date helpers shared by the whole plug-in. Strings are read through
 * ResourceIds, so its init must have run first. Every date here uses the default time zone.
 */
package com.elnotra.cvr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Strings from res/values/strings.xml, the zone every date uses, and the CVR settings a host may
 * change.
 */
public final class StringResources {
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * How far back the recording reaches, in ms.
     */
    public static long cvrDuration = 7 * ONE_DAY;

    /**
     * How far back from now the day headers start, in ms: the same recorded history.
     */
    public static long timeOffset = cvrDuration;

    /**
     * The ruler's ranges in hours, ascending. The first is the default, the last the cycle that
     * segments align to.
     */
    public static int[] rangeHours = { 1, 6, 24 };

    /**
     * The key is used as the resource name. An unknown key gives id 0, and getString(0) throws
     * Resources.NotFoundException.
     */
    public static String getString(String key) {
        return ResourceIds.getResources().getString(ResourceIds.getId("string", key));
    }

    public static TimeZone getTimeZone() {
        // Read on every call, so a changed default zone applies to every later format.
        return TimeZone.getDefault();
    }

    /**
     * One date when both ends fall on the same day, else the first and the last day.
     */
    public static String formatDateRange(long start, long end) {
        // A new format on each call, so callers share no formatter state.
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM");
        format.setTimeZone(getTimeZone());
        String first = format.format(new Date(start));
        String last = format.format(new Date(end));
        // Two times on one day collapse to a single "EEE d MMM" string. Otherwise the two strings
        // are joined by " - ", earlier one first as passed.
        return first.equals(last) ? first : first + " - " + last;
    }
}
