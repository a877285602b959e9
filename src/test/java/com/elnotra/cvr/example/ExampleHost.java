/*
 * Acts as a minimal host for the plug-in: it loads event JSON from the file named by the events
 * system property, or from the bundled sample when that property is absent. The test builds an
 * Activity, creates a CVRPlugin for it, passes the parsed array to the plug-in's event collection,
 * and lets queued work run. It then prints the visible carousel entries from oldest to newest,
 * followed by the date button text and the ruler's centre and range.
 */
package com.elnotra.cvr.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.elnotra.cvr.BitmapCallback;
import com.elnotra.cvr.CVRPlugin;
import com.elnotra.cvr.CvrEvent;
import com.elnotra.cvr.DateUtils;
import com.elnotra.cvr.MotionEventCarouselView;
import com.elnotra.cvr.TimelineScaleView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;
import java.util.TreeMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host's part and no more: an Activity makes the plug-in, hands it the camera's events from the
 * JSON file named by -Devents (the shipped sample by default) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("events");
        String json;
        if (file == null) {
            try (InputStream in = getClass().getResourceAsStream("/sample-events.json")) {
                // The \A delimiter matches only at the start of input, so one next() returns the
                // whole stream.
                json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        }
        else {
            json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        }

        // setup() takes the Activity through its start-up lifecycle before the plug-in is
        // attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CVRPlugin plugin = new CVRPlugin(activity);
        plugin.getEvents().parseEvents(new JSONArray(json));
        // A real wait comes first, then the main looper is advanced by 500 ms so that tasks posted
        // to it run before any views are read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        MotionEventCarouselView carousel = plugin.getCarousel();
        // Child order need not match event order, so entries are keyed by their event index to
        // print them sorted.
        TreeMap<Integer, BitmapCallback> items = new TreeMap<>();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            BitmapCallback item = (BitmapCallback) carousel.getChildAt(i);
            // Children with no event or that are hidden are left out of the listing.
            if (item.getMotionEvent() != null && item.getVisibility() == View.VISIBLE) {
                items.put(item.getMotionEventIndex(), item);
            }
        }
        System.out.println("Carousel, oldest to newest:");
        for (BitmapCallback item : items.values()) {
            CvrEvent event = item.getMotionEvent();
            String type = CvrEvent.getEventTypeName(event.getType());
            System.out.println("  " + DateUtils.formatIso8601(event.getTimeMillis())
                + (event.isHeader() ? "  day header: " + event.getDateLabel()
                    : "  clip " + event.getId() + " (" + (type.isEmpty() ? "unknown" : type) + ")"
                        + (event.isHighlighted() ? ", first of its day" : "")
                        + (item.getChildAt(2).getVisibility() == View.VISIBLE ? ", selected" : "")
                        + (event.hasImage() ? ", thumbnail loaded" : "")));
        }
        TimelineScaleView timeline = plugin.getTimeline();
        System.out.println("Date button: " + plugin.getDatePickerButton().getText());
        // Integer division turns the range from milliseconds into whole hours, dropping any
        // fraction.
        System.out.println("Ruler: centre " + DateUtils.formatIso8601(timeline.getCentreTime())
            + ", range " + timeline.getRange() / 3600000 + " h");
    }
}
