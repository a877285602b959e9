/*
 * Robolectric tests that drive the whole plug-in in a landscape Activity. Each test builds a fresh
 * CVRPlugin, feeds it events as JSON, touches its views with synthetic MotionEvents and advances
 * the paused main looper by hand. Results are read back from the view tree and the log, not from
 * private state: items by left margin and event index, selection by the visibility of the progress
 * bar, ruler icons by counting canvas translations, and actions by messages under the CVRPlugin
 * log tag.
 */
package com.elnotra.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * One test for each thing the plug-in does, through CVRPlugin, with touches as real MotionEvents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CVRPluginTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private CVRPlugin plugin;
    private MotionEventCarouselView carousel;
    private TimelineScaleView timeline;
    /** Clip times: e1 three days ago, e2 and e3 yesterday at 12:00 and 13:00. */
    private long e1;
    private long e2;
    private long e3;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so addContentView has a
        // window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new CVRPlugin(activity);
        carousel = plugin.getCarousel();
        timeline = plugin.getTimeline();
        // Midnight is taken in the plug-in's own zone, so the clips land at noon and 13:00 local
        // time, on the days counted back from today.
        Calendar midnight = Calendar.getInstance(StringResources.getTimeZone());
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH),
            midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        e1 = midnight.getTimeInMillis() - 3 * DAY + 12 * HOUR;
        e2 = midnight.getTimeInMillis() - DAY + 12 * HOUR;
        e3 = e2 + HOUR;
        // Lets layout and posted work run so views have sizes. The log is then cleared, so
        // messages from construction cannot satisfy logged().
        idle(100);
        ShadowLog.clear();
    }

    /** The camera's array, newest first. */
    private void loadEvents() throws Exception {
        String url = getClass().getResource("/thumb.png").toString();
        // Newest first, the way the camera sends them. The carousel is expected to reverse this to
        // oldest first.
        plugin.getEvents().parseEvents(new JSONArray()
            .put(event(3, e3, "people", url))
            .put(event(2, e2, "vehicles", url))
            .put(event(1, e1, "people", url)));
        idle(100);
    }

    private static JSONObject event(int id, long time, String type, String url) throws Exception {
        // An ISO-8601 date string. objectInfo carries the type name that the filter later matches.
        return new JSONObject().put("date", DateUtils.formatIso8601(time)).put("id", id)
            .put("imageUrl", url).put("objectInfo", new JSONArray().put(type));
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the period and moves the looper's clock forward
        // by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // downTime stays fixed across a gesture while the event time is the current uptime, so the
        // velocity tracker sees the spacing created by idle.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, x, y);
        // A 20 ms press with no move stays a tap, not a drag.
        idle(20);
        touch(view, downTime, MotionEvent.ACTION_UP, x, y);
        idle(20);
    }

    /** A drag of ten moves, one a frame, then a release, then whatever fling it starts. */
    private static void drag(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(view, downTime, MotionEvent.ACTION_DOWN, fromX, y);
        for (int i = 1; i <= 10; i++) {
            idle(16);
            // Worked for a drag from 50 to 250: ten steps of 20 px, 16 ms apart, which is about
            // 1250 px/s when released.
            touch(view, downTime, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y);
        }
        touch(view, downTime, MotionEvent.ACTION_UP, toX, y);
        // 3 s lets any fling run to its end and its posted work finish.
        idle(3000);
    }

    private static boolean logged(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CVRPlugin")) {
            if (item.msg.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The bound, visible carousel items in event order. */
    private List<BitmapCallback> items() {
        List<BitmapCallback> items = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            BitmapCallback item = (BitmapCallback) carousel.getChildAt(i);
            // Unbound or hidden recycled items are left out. The list is sorted by index because
            // child order need not follow event order.
            if (item.getMotionEvent() != null && item.getVisibility() == View.VISIBLE) {
                items.add(item);
            }
        }
        items.sort(Comparator.comparingInt(BitmapCallback::getMotionEventIndex));
        return items;
    }

    /** H for a day header, else the id, starred when highlighted. */
    private String describe() {
        StringBuilder text = new StringBuilder();
        for (BitmapCallback item : items()) {
            CvrEvent event = item.getMotionEvent();
            // For example, "H 1* H 2* 3 H" reads as a header, clip 1 starred, a header, clip 2
            // starred, clip 3 plain, and a last header with no clip after it.
            text.append(event.isHeader() ? "H" : event.getId() + (event.isHighlighted() ? "*" : "")).append(' ');
        }
        return text.toString().trim();
    }

    private BitmapCallback itemAt(long time) {
        for (BitmapCallback item : items()) {
            // Headers and unbound items give -1, so only a real clip time can match.
            if (item.getEventTime() == time) {
                return item;
            }
        }
        throw new AssertionError("no item at " + time);
    }

    private static int left(View item) {
        return ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).leftMargin;
    }

    private static boolean selected(BitmapCallback item) {
        // Child 2 is the progress bar, which BitmapCallback adds last.
        return item.getChildAt(2).getVisibility() == View.VISIBLE;
    }

    /** Icons the ruler draws: each is drawn between a translate and its reverse. */
    private int rulerIcons() {
        // A one-element array, so the anonymous Canvas can count into it.
        final int[] translations = { 0 };
        Bitmap bitmap = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws onto an offscreen bitmap, so nothing on screen changes.
        timeline.onDraw(new Canvas(bitmap) {
            @Override
            public void translate(float dx, float dy) {
                translations[0]++;
                super.translate(dx, dy);
            }
        });
        return translations[0] / 2;
    }

    /** Clip items whose thumbnail shows their event's own image; headers show none. */
    private static int thumbnailsShown(List<BitmapCallback> items) {
        int shown = 0;
        for (BitmapCallback item : items) {
            // Counts a thumbnail only when its drawable holds the very same bitmap object as its
            // event. An image left from another event does not count.
            ImageView thumbnail = (ImageView) item.getChildAt(0);
            CvrEvent event = item.getMotionEvent();
            if (event.isHeader()) {
                assertNull(thumbnail.getDrawable());
            }
            else if (thumbnail.getDrawable() != null
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == event.getImage()) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void loadEventsShowsClipsOldestFirstWithDayHeadersAndThumbnails() throws Exception {
        loadEvents();

        // Oldest first, with a header before each clip day. The first clip of each day is starred.
        assertEquals("H 1* H 2* 3 H", describe());
        List<BitmapCallback> items = items();
        int width = carousel.getWidth();
        BitmapCallback newest = items.get(items.size() - 1);
        // The newest clip's right edge lies within the strip's width, so the strip starts scrolled
        // to its newest end.
        assertTrue(left(newest) + BitmapCallback.sidePadding + BitmapCallback.itemWidth <= width);
        // The oldest item's image starts left of 0, off screen.
        assertTrue(left(items.get(0)) + BitmapCallback.sidePadding < 0);

        // The loader thread hands each bitmap to its item, which shows it on the UI thread.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s of real time. The sleep gives the daemon loader threads time to
        // finish, and idle runs the UI updates they posted.
        while (System.currentTimeMillis() < deadline && thumbnailsShown(items) < 3) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(3, thumbnailsShown(items));

        // With the default 1 h range centred at 12:30, e2 at 12:00 and e3 at 13:00 both count as
        // drawn icons, and e1 two days earlier does not.
        timeline.seekTo(e2 + HOUR / 2);
        assertEquals(2, rulerIcons());
    }

    @Test
    public void dragOnExpandedStripScrollsFlingsAndLogs() throws Exception {
        loadEvents();
        // false expands without animation, so the layout is final at once.
        carousel.expand(false);
        BitmapCallback newest = items().get(items().size() - 1);
        int before = left(newest);
        CharSequence date = plugin.getDatePickerButton().getText();

        // A 200 px drag to the right moves every item right, which is why the newest item's margin
        // grows.
        drag(carousel, 50, 250);

        assertTrue(left(newest) > before);
        // The oldest item is no longer cut off at the left: the drag plus fling reached the start
        // of the strip.
        assertTrue(left(items().get(0)) + BitmapCallback.sidePadding >= 0);
        // The date button changes because the clip at the centre now belongs to another day.
        assertNotEquals(date, plugin.getDatePickerButton().getText());
        assertTrue(logged("clipview-swiped-right"));
    }

    @Test
    public void upDownButtonExpandsAndCollapsesTheStrip() throws Exception {
        View upDown = plugin.getUpDownButton();
        float x = upDown.getWidth() / 2f;
        float y = upDown.getHeight() / 2f;

        tap(upDown, x, y);
        assertTrue(carousel.isExpanded());
        assertEquals(CarouselController.ViewMode.CLIPVIEW, plugin.getViewMode());
        // Expanding is expected to pause playback.
        assertTrue(plugin.isPaused());
        assertEquals(StringResources.getString("clipsDown"), plugin.getUpDownButton().getText());

        // Paused is cleared first, so the next check proves that collapsing pauses again, not that
        // the old state stayed.
        plugin.setPaused(false);
        tap(upDown, x, y);
        assertFalse(carousel.isExpanded());
        assertEquals(CarouselController.ViewMode.TIMELINE, plugin.getViewMode());
        assertTrue(plugin.isPaused());
        assertEquals(StringResources.getString("clipsUp"), plugin.getUpDownButton().getText());
    }

    @Test
    public void tapOnClipPlaysFromItAndSelectsIt() throws Exception {
        loadEvents();
        carousel.expand(false);
        BitmapCallback clip = itemAt(e3);

        // Aims at the centre of e3's image: its left margin plus sidePadding plus half the image
        // width. y 10 is inside the strip's height.
        tap(carousel, left(clip) + BitmapCallback.sidePadding + BitmapCallback.itemWidth / 2, 10);

        assertFalse(plugin.isPaused());
        // Within 15 s, so the ruler seek may land a little off the clip's start.
        assertEquals(e3, timeline.getCentreTime(), 15000d);
        BitmapCallback selected = itemAt(e3);
        assertTrue(selected(selected));
        // Only the tapped clip shows its bar.
        assertFalse(selected(itemAt(e2)));
        assertTrue(logged("motion-event-clip-tapped"));
    }

    @Test
    public void dragOnRulerScrubsWithinRecordedHistoryAndSeeksOnFlingEnd() throws Exception {
        // A clip every 40 s for the hour before e3, so wherever the ruler stops a clip covers it.
        String url = getClass().getResource("/thumb.png").toString();
        JSONArray clips = new JSONArray();
        // 90 clips over 89 × 40 = 3560 s. Each lasts 45 s, so neighbours overlap by 5 s and no
        // instant in that hour is left uncovered.
        for (int i = 0; i < 90; i++) {
            clips.put(event(i, e3 - i * 40000L, "people", url));
        }
        plugin.getEvents().parseEvents(clips);
        idle(100);
        // The centre after loading is still the current time from the first seek.
        long now = timeline.getCentreTime();

        // A leftward drag reaches toward the future, and the ruler stays within 15 s of now.
        drag(timeline, 250, 50);
        assertEquals(now, timeline.getCentreTime(), 15000d);
        assertTrue(logged("timeline-swiped-left"));

        timeline.seekTo(e3);
        drag(timeline, 50, 250);
        long centre = timeline.getCentreTime();
        // From e3, the rightward drag and its fling go back more than a third of the range: over
        // 20 minutes at the default 1 h.
        assertTrue(centre < e3 - timeline.getRange() / 3);
        assertTrue(logged("timeline-swiped-right"));
        int selected = 0;
        for (BitmapCallback item : items()) {
            if (selected(item)) {
                selected++;
                // The single selected clip must cover the stopping time within its 45 s span.
                assertTrue(item.getEventTime() <= centre && centre <= item.getEventTime() + 45000);
            }
        }
        assertEquals(1, selected);
    }

    @Test
    public void tapNudgeAndSeekClampAndSelectTheClipAtThatTime() throws Exception {
        loadEvents();
        timeline.seekTo(e2);
        // x at 3/4 of the width lies a quarter width right of the centre, so the expected time is
        // e2 + range/4. At 1 h that is e2 + 15 minutes, with 20 s of slack.
        tap(timeline, timeline.getWidth() * 3 / 4f, 10);
        assertEquals(e2 + timeline.getRange() / 4, timeline.getCentreTime(), 20000d);

        timeline.seekTo(e3 + 30000);
        idle(20);
        View progress = itemAt(e3).getChildAt(2);
        // Drawing the bar once clears its dirty flag, so the later isDirty check can only pass if
        // the nudge invalidated it.
        progress.draw(new Canvas(Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888)));
        // nudge(false) moves the centre back from about e3 + 30 s to about e3 + 15 s. That is
        // still inside e3's 45 s clip, so e3 stays selected.
        timeline.nudge(false);
        assertEquals(e3 + 15000, timeline.getCentreTime(), 15000d);
        assertTrue(selected(itemAt(e3)));
        // The same-sized bar is redrawn with the new progress.
        assertTrue(progress.isDirty());

        long now = System.currentTimeMillis();
        // A seek an hour into the future is expected to stop about a minute before now, outside
        // yesterday's e3.
        timeline.seekTo(now + HOUR);
        assertEquals(now - 60000, timeline.getCentreTime(), 15000d);
        assertFalse(selected(itemAt(e3)));
        // A seek 30 days back is expected to stop at the 7-day recorded limit.
        timeline.seekTo(now - 30 * DAY);
        assertEquals(now - StringResources.cvrDuration, timeline.getCentreTime(), 15000d);
    }

    @Test
    public void rangeStyleAndDetachReachTheRuler() {
        timeline.seekTo(System.currentTimeMillis() - 2 * DAY);
        long centre = timeline.getCentreTime();
        // Switches to rangeHours[1], which is 6 h.
        timeline.setRange(StringResources.rangeHours[1] * HOUR);
        // Zooming out keeps the centre time.
        assertEquals(centre, timeline.getCentreTime(), 60000d);
        List<Long> starts = new ArrayList<>();
        for (int i = 0; i < timeline.getChildCount(); i++) {
            starts.add(((TimelineSegmentView) timeline.getChildAt(i)).getTimestamp());
        }
        starts.sort(null);
        // The expected segments number seven with starts an hour apart: the 6 h span cut at each
        // hour, plus one more.
        assertEquals(7, starts.size());
        for (int i = 1; i < starts.size(); i++) {
            assertEquals(HOUR, starts.get(i) - starts.get(i - 1));
        }

        // Switching style is expected to keep the same segment count.
        timeline.applyStyle(true, 10);
        assertEquals(7, timeline.getChildCount());

        // The carousel's parent is the plug-in's root, so its parent becoming null shows the whole
        // screen was removed.
        View screen = (View) carousel.getParent();
        timeline.detach();
        assertNull(screen.getParent());
    }

    @Test
    public void filterOptionLimitsStripAndRulerToThatType() throws Exception {
        loadEvents();
        FilterMenu menu = plugin.getFilterMenu();
        menu.show();
        idle(500);
        // Child 1 of the menu is taken to be the option panel.
        ViewGroup panel = (ViewGroup) menu.getChildAt(1);
        View people = null;
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child instanceof FilterOptionView && ((FilterOptionView) child).getFilterOption().getKey().equals("people")) {
                people = child;
            }
        }

        // Taps the middle of the "people" row. The option's y is relative to the panel, so the
        // panel's top is added.
        tap(menu, panel.getLeft() + panel.getWidth() / 2f, panel.getTop() + people.getY() + people.getHeight() / 2f);

        assertFalse(menu.isMenuOpen());
        // Headers and stars depend on how the clips group by day, so they are stripped. Only the
        // two "people" clips, 1 and 3, remain, and the "vehicles" clip 2 is gone.
        assertEquals("1 3", describe().replace("*", "").replace("H", "").trim().replaceAll(" +", " "));
        timeline.seekTo(e2 + HOUR / 2);
        // With the filter on, only e3's icon is expected in the window that showed two before.
        assertEquals(1, rulerIcons());

        menu.show();
        idle(500);
        // A tap at (5, 5), outside the panel, is expected to close the menu.
        tap(menu, 5, 5);
        assertFalse(menu.isMenuOpen());
    }

    @Test
    public void emptyEventsAndTapOnNoClipChangeNothing() throws Exception {
        plugin.getEvents().parseEvents(new JSONArray("[]"));
        idle(100);
        // Even with no events the strip is expected to show one header.
        assertEquals("H", describe());

        carousel.expand(false);
        // The tap hits no clip, so playback stays paused and no tap is logged.
        tap(carousel, 100, 10);
        assertTrue(plugin.isPaused());
        assertFalse(logged("motion-event-clip-tapped"));
    }
}
