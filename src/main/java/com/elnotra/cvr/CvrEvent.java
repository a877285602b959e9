/*
 * Represents either one timed event parsed from JSON or a header row carrying a date label, and
 * loads the event's picture from its URL. Event rows get their time, id, image URL and type from
 * the first constructor; header rows come from the second and never load images. Image loads are
 * queued as tasks on one shared static loader. A finished task stores the bitmap in the event,
 * then notifies either the caller's callback or, for preloads and cancelled loads, the static
 * callback set through setLoadCallback.
 */
package com.elnotra.cvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CvrEvent {
    public enum EventType { ALL, UNKNOWN, PEOPLE, VEHICLES }

    /**
     * Name-to-type table, read in both directions; the empty name stands for UNKNOWN.
     */
    private static HashMap<String, EventType> typesByName = new HashMap<String, EventType>();
    static {
        typesByName.put("all", EventType.ALL);
        typesByName.put("", EventType.UNKNOWN);
        typesByName.put("people", EventType.PEOPLE);
        typesByName.put("vehicles", EventType.VEHICLES);
    }

    private Calendar time;
    private int id;

    private boolean header = false;
    private String dateLabel = "";
    private String imageUrl;
    private BitmapLoadTask imageTask;
    private EventType type;
    private boolean highlighted = false;
    private Bitmap image = null;

    /**
     * -1 means no progress has been set.
     */
    private float progress = -1;

    private static ImageLoader imageLoader = new ImageLoader();
    private static ImageLoadCallback loadCallback;

    CvrEvent(String date, int id, String imageUrl, JSONArray objectInfo) {
        time = DateUtils.parseIso8601(date);
        this.id = id;
        this.imageUrl = imageUrl;

        parseType(objectInfo);
    }

    CvrEvent(String label, long timestamp) {
        header = true;
        time = GregorianCalendar.getInstance();
        time.setTimeInMillis(timestamp);
        dateLabel = label;
        type = EventType.UNKNOWN;
    }

    public static EventType getEventTypeByName(String name) {
        // Returns null for a name not in the table.
        return typesByName.get(name);
    }

    public static String getEventTypeName(EventType type) {
        // Linear reverse lookup over the four entries; a type with no entry, such as null, yields
        // the empty string.
        for (String name : typesByName.keySet()) {
            if (typesByName.get(name) == type) {
                return name;
            }
        }

        return "";
    }

    private void parseType(JSONArray types) {
        if (types.length() > 0) {
            try {
                // Only the first name in the array counts. A name outside the table leaves type
                // null, and so does a parse error.
                type = typesByName.get(types.getString(0));
            }
            catch (JSONException e) {
                System.err.println("Error parsing motion event type.");
            }
        }
        else {
            type = EventType.UNKNOWN;
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getProgress() {
        // Unset progress reads as 0. A stored value of exactly 1 is reset to 0 by this read, so
        // later reads, getRawProgress included, also see 0.
        if (progress != -1) {
            if (progress == 1) {
                progress = 0;
            }

            return progress;
        }

        return 0;
    }

    public float getRawProgress() {
      return progress;
    }

    public static void setLoadCallback(ImageLoadCallback callback) {
      loadCallback = callback;
    }

    public long getTimeMillis() {
        return time.getTimeInMillis();
    }

    public int getId() {
        return id;
    }

    public void setHighlighted(boolean highlight) {
        highlighted = highlight;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public EventType getType() {
        return type;
    }

    /**
     * One image fetch for the enclosing event. Cancelling only swaps its notification target: the
     * download still runs and still stores the bitmap.
     */
    private class BitmapLoadTask implements Runnable {

        private BitmapCallback callback;

        private String url;

        BitmapLoadTask(String url, BitmapCallback callback) {
            this.callback = callback;
            this.url = url;
        }

        public void run() {
            Bitmap bitmap = null;
            // try-with-resources closes the stream. Any failure, including a bad URL or
            // undecodable data, leaves bitmap null.
            try (InputStream stream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            image = bitmap;
            // A null callback routes to the static callback, so that one has to be set before any
            // preload or cancelled load finishes.
            if (callback == null) {
              loadCallback.onLoadFinished();
            }
            else {
              callback.onBitmapLoaded(bitmap);
            }
        }

        //Drop the callback, so a finished load notifies the shared load callback instead.
        public void cancel() {
            callback = null;
        }
    }

    public boolean hasImage() {
        return image != null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void loadImage(BitmapCallback callback) {
        // Header rows have no image URL, so this returns without calling the callback.
        if (header) {
            return;
        }

        if (image == null) {
            // Each call queues a fresh task and overwrites imageTask, so cancelLoad reaches only
            // the most recent one.
            imageTask = new BitmapLoadTask(imageUrl, callback);
            imageLoader.enqueue(imageTask);
        }
        else {
            // A cached bitmap is delivered at once, on the calling thread.
            callback.onBitmapLoaded(image);
        }
    }

    public void cancelLoad() {
        if (imageTask != null) {
            imageTask.cancel();
        }
    }

    public void preload() {
        if (header || image != null) {
            return;
        }

        imageTask = new BitmapLoadTask(imageUrl, null);
        imageLoader.enqueue(imageTask);
    }

    public boolean isHeader() {
        return header;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public boolean isSameEvent(CvrEvent other) {
        // Two events count as the same when their times match to the millisecond; ids are not
        // compared.
        return other != null && this.getTimeMillis() == other.getTimeMillis();
    }
}
