/*
 * Keeps the ordered list of events and day header rows behind the timeline. parseEvents appends
 * JSON entries in reverse array order and notifies listeners. setEvents replaces the list with a
 * copy and inserts headers for days that have no events, but notifies no one. getIdAtTime stops at
 * the first event later than the asked time, so it relies on ascending time order.
 */
package com.elnotra.cvr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCollection {
    private static final long ONE_DAY = 86400000L;

    private ArrayList<EventCollectionListener> listeners = new ArrayList<EventCollectionListener>();

    private ArrayList<CvrEvent> events = new ArrayList<CvrEvent>();

    private int headerOffset = 0;

    public EventCollection() {

    }

    private void insertDayHeaders() {
        long latest = System.currentTimeMillis();

        // currentTime starts at midnight of the offset current time, in the zone StringResources
        // supplies.
        Calendar current = GregorianCalendar.getInstance();
        current.setTimeInMillis(latest - StringResources.timeOffset);
        current.setTimeZone(StringResources.getTimeZone());
        current.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        current.set(Calendar.MILLISECOND, 0);

        long currentTime = current.getTimeInMillis();
        int insertions = 0;

        int count = getSize();
        // count is fixed before any insertion, and i + insertions skips the headers already added,
        // so each original event is visited once.
        for (int i = 0; i < count; i++) {
            long timestamp = events.get(i + insertions).getTimeMillis();

            // For an event inside the current day window, the event is highlighted unless it is
            // the first entry, and the window moves on one day.
            if (currentTime <= timestamp && timestamp < (currentTime + ONE_DAY)) {
                events.get(i + insertions).setHighlighted(i != 0);

                currentTime += ONE_DAY;
            }
            else if (currentTime + ONE_DAY <= timestamp) {
                events.get(i + insertions).setHighlighted(true);
                // Example: for an event 3.5 days after currentTime D, daysPasses = ceil(2.5) - 1 =
                // 2. The header then spans D to D + 2 days, which are the empty days before the
                // event's day, and currentTime jumps to D + 4 days, the day after the event.
                int daysPasses = (int)Math.ceil((double)(timestamp - currentTime - ONE_DAY) / ONE_DAY)-1;

                String label = StringResources.formatDateRange(currentTime, currentTime + daysPasses * ONE_DAY);

                events.add(i + insertions, new CvrEvent(label, currentTime));
                insertions ++;
                currentTime = currentTime + (daysPasses + 2) * ONE_DAY;
            }
        }

        // A trailing header covers the days from the last window up to now; it is not counted in
        // headerOffset.
        if (currentTime < latest) {
          int daysPasses = (int)Math.ceil((double)(latest - currentTime) / ONE_DAY)-1;
          String label = StringResources.formatDateRange(currentTime, currentTime + daysPasses * ONE_DAY);
          events.add(new CvrEvent(label, currentTime));
        }

        headerOffset = insertions;
    }

    public void parseEvents(JSONArray jsonEvents) throws JSONException {
        for (int i = jsonEvents.length() - 1; i >= 0; i--) {
            JSONObject entry = jsonEvents.getJSONObject(i);

            String timestamp = entry.getString("date");
            // An entry whose date does not parse is skipped.
            if (DateUtils.parseIso8601(timestamp) == null) {
                continue;
            }
            int id = entry.getInt("id");
            String imageUrl = entry.getString("imageUrl");
            JSONArray objectInfo = entry.getJSONArray("objectInfo");

            CvrEvent event = new CvrEvent(timestamp, id, imageUrl, objectInfo);

            events.add(event);
        }

        notifyListeners();
    }

    public int getIdAtTime(long time) {
        for (CvrEvent event : events) {
            // An event matches for 45 seconds from its start, and the first match wins.
            if (event.getTimeMillis() <= time && time <= event.getTimeMillis() + 45000) {
                return event.getId();
            }
            else if (time < event.getTimeMillis()) {
                return -1;
            }
        }

        return -1;
    }

    public ArrayList<CvrEvent> getEvents() {
        return this.events;
    }

    public CvrEvent getEvent(int index) {
        if (index >= 0 && index < events.size()) {
            return events.get(index);
        }

        return null;
    }

    public int getSize() {
        return events.size();
    }

    public void setEvents(ArrayList<CvrEvent> events) {
        // The list is copied, so later changes to the caller's list do not reach this collection.
        this.events = new ArrayList<CvrEvent>(events);

        insertDayHeaders();
    }

    public ArrayList<CvrEvent> filterEvents(CvrEvent.EventType filterType) {
        ArrayList<CvrEvent> filtered = new ArrayList<CvrEvent>();
        for (CvrEvent event : events) {
            if (!event.isHeader()) {
                // Header rows are never returned; ALL keeps every other event.
                if (filterType == CvrEvent.EventType.ALL || event.getType() == filterType) {
                    filtered.add(event);
                }
            }
        }

        return filtered;
    }

    public void addListener(EventCollectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyListeners() {
        for (EventCollectionListener listener : listeners) {
            listener.onEventsChanged(this);
        }
    }
}
