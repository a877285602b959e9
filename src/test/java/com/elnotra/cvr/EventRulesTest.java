/*
 * Checks how EventCollection turns camera clips into the list a screen shows: inserted day
 * headers, first-of-day highlighting, time-ordered storage, lookup of a clip by playback time, and
 * per-clip type and progress. The helpers build CvrEvent objects from epoch milliseconds by
 * formatting them as ISO 8601 text, so every event also passes through DateUtils. A separate test
 * pins the parsing and UTC formatting those strings rely on.
 */
package com.elnotra.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the plug-in rests on: day headers, date parsing, and the calls a host makes directly.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
    private static final long HOUR = 3600000L;
    /**
     * 24 hours in milliseconds, 86,400,000, used to step whole days from a midnight.
     */
    private static final long DAY = 24 * HOUR;

    /**
     * Builds a clip whose object info holds a single type name, with a placeholder image URL, so
     * tests can place clips at exact instants.
     */
    private static CvrEvent event(int id, long time, String type) {
        return new CvrEvent(DateUtils.formatIso8601(time), id, "file:/none", new JSONArray().put(type));
    }

    /**
     * Label for a single day, built the same way as the halves of an expected header label.
     */
    private static String day(long time) {
        return StringResources.formatDateRange(time, time);
    }

    @Test
    public void dayHeadersCoverSkippedDaysHighlightFirstOfDayAndTrailToNow() {
        // The day walk starts at the midnight timeOffset before now.
        Calendar start = Calendar.getInstance(StringResources.getTimeZone());
        // Calendar.set below keeps the milliseconds of the current time, so MILLISECOND is cleared
        // separately to land exactly on midnight.
        start.setTimeInMillis(System.currentTimeMillis() - StringResources.timeOffset);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        long day0 = start.getTimeInMillis();
        ArrayList<CvrEvent> events = new ArrayList<>();
        // Clips on day 0 and day 3 only, so days 1 and 2 have no clips.
        events.add(event(1, day0 + HOUR, "people"));
        events.add(event(2, day0 + 3 * DAY + 2 * HOUR, "vehicles"));
        events.add(event(3, day0 + 3 * DAY + 5 * HOUR, "people"));

        EventCollection collection = new EventCollection();
        collection.setEvents(events);

        ArrayList<CvrEvent> result = collection.getEvents();
        // Three clips plus two inserted headers.
        assertEquals(5, result.size());
        assertEquals(1, result.get(0).getId());
        assertFalse(result.get(0).isHighlighted());
        assertTrue(result.get(1).isHeader());
        // The first header starts at the first skipped day, and its label spans both skipped days,
        // day 1 to day 2.
        assertEquals(day0 + DAY, result.get(1).getTimeMillis());
        assertEquals(day(day0 + DAY) + " - " + day(day0 + 2 * DAY), result.get(1).getDateLabel());
        // Clip 2 is the first clip of day 3 and is marked; clip 3, later that same day, is not.
        assertTrue(result.get(2).isHighlighted());
        assertFalse(result.get(3).isHighlighted());
        assertTrue(result.get(4).isHeader());
        // The trailing header starts on the day after the last clip, and its label ends three days
        // later, at day 7.
        assertEquals(day0 + 4 * DAY, result.get(4).getTimeMillis());
        assertEquals(day(day0 + 4 * DAY) + " - " + day(day0 + 7 * DAY), result.get(4).getDateLabel());
        // Consecutive days must give different labels, or the label checks above could pass by
        // accident.
        assertNotEquals(day(day0 + 4 * DAY), day(day0 + 4 * DAY + DAY));
        // The caller's list still holds its three clips, so headers are added only to the
        // collection's own copy.
        assertEquals(3, events.size());
    }

    @Test
    public void dateUtilsParsesZuluAndOffsetsAndFormatsUtc() {
        long zulu = DateUtils.parseIso8601("2026-12-01T10:00:00Z").getTimeInMillis();
        long offset = DateUtils.parseIso8601("2026-12-01T12:00:00+02:00").getTimeInMillis();

        assertEquals(1796119200000L, zulu);
        // 12:00 at +02:00 is the same instant as 10:00Z, so the offset is applied rather than
        // ignored.
        assertEquals(zulu, offset);
        // Formatting always writes UTC with a Z suffix, even for a time that was parsed from an
        // offset.
        assertEquals("2026-12-01T10:00:00Z", DateUtils.formatIso8601(offset));
        // A date with a space and no seconds is rejected with null rather than an exception.
        assertNull(DateUtils.parseIso8601("2026-12-01 10:00"));
    }

    @Test
    public void hostCallsFindClipsByTimeAndNameTypesAndProgress() throws Exception {
        EventCollection collection = new EventCollection();
        // Entries are given newest first, and the third has a date that cannot be parsed.
        collection.parseEvents(new JSONArray()
            .put(new org.json.JSONObject().put("date", "2026-12-01T10:05:00Z").put("id", 8)
                .put("imageUrl", "file:/none").put("objectInfo", new JSONArray().put("vehicles")))
            .put(new org.json.JSONObject().put("date", "2026-12-01T10:00:00Z").put("id", 7)
                .put("imageUrl", "file:/none").put("objectInfo", new JSONArray()))
            .put(new org.json.JSONObject().put("date", "yesterday").put("id", 6)
                .put("imageUrl", "file:/none").put("objectInfo", new JSONArray())));
        long first = DateUtils.parseIso8601("2026-12-01T10:00:00Z").getTimeInMillis();

        // An entry whose date does not parse is skipped.
        assertEquals(2, collection.getSize());
        // Clip 7 still matches 45 s after its start but not 46 s, so a clip covers up to 45 s
        // after its time unless a later clip starts sooner.
        assertEquals(7, collection.getIdAtTime(first + 45000));
        assertEquals(-1, collection.getIdAtTime(first + 46000));
        assertEquals(8, collection.getIdAtTime(first + 5 * 60000));
        // A time before the first clip matches nothing.
        assertEquals(-1, collection.getIdAtTime(first - 1));

        // Index 0 is clip 7, the older one, so parsed events are stored in time order; its empty
        // object info gives UNKNOWN.
        assertEquals(CvrEvent.EventType.UNKNOWN, collection.getEvent(0).getType());
        assertEquals(CvrEvent.EventType.VEHICLES, collection.getEvent(1).getType());
        assertEquals(CvrEvent.EventType.PEOPLE, CvrEvent.getEventTypeByName("people"));
        assertEquals("", CvrEvent.getEventTypeName(CvrEvent.EventType.UNKNOWN));

        CvrEvent clip = collection.getEvent(0);
        assertEquals(0, clip.getProgress(), 0);
        clip.setProgress(0.25f);
        assertEquals(0.25f, clip.getProgress(), 0);
        clip.setProgress(1);
        // Setting progress to 1 reads back as 0, not 1.
        assertEquals(0, clip.getProgress(), 0);
    }
}
