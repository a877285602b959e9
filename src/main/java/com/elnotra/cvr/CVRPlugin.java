/*
 * Builds the plug-in's whole screen in one FrameLayout laid over the host's content. It wires the
 * carousel and the ruler to one shared EventCollection and to itself as the controller for both.
 * Control runs through here: a ruler seek arrives at onSeek, which scrolls the carousel and
 * selects the clip at that time, and a carousel tap calls playFrom, which seeks the ruler. A
 * filter choice goes to both views and then re-notifies the event listeners. The class also holds
 * the paused, view-mode and interaction flags; the views set and read these through the two
 * controller interfaces.
 */
package com.elnotra.cvr;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The start: a host Activity creates the plug-in, which builds its screen (ruler, clip carousel,
 * buttons and filter menu) and mediates between the views, the events and the playback state.
 */
public class CVRPlugin implements CarouselController, TimelineController {
    private final FrameLayout root;
    private final EventCollection events = new EventCollection();
    private final MotionEventCarouselView carousel;
    private final TimelineScaleView timeline;
    private final UpDownButtonView upDownButton;
    private final DatePickerButton datePickerButton;
    private final FilterMenu filterMenu;

    /**
     * The setters below only store these flags. Nothing in this class reacts when they change.
     */
    private boolean paused = false;
    private ViewMode viewMode = ViewMode.TIMELINE;
    private boolean interacting = false;

    public CVRPlugin(Activity activity) {
        // Must run before any view is made, because the filter labels and UpDownButtonView's
        // constructor look strings up through ResourceIds.
        ResourceIds.init(activity);
        float density = activity.getResources().getDisplayMetrics().density;

        root = new FrameLayout(activity);
        carousel = new MotionEventCarouselView(activity, null);
        timeline = new TimelineScaleView(activity, null);
        upDownButton = new UpDownButtonView(activity);
        datePickerButton = new DatePickerButton(activity);

        FilterOptionList options = new FilterOptionList();
        // The keys double as event type names for onFilterSelected. Each also needs a string
        // resource of the same name: getIdentifier returns 0 for a missing name, and getString(0)
        // throws.
        for (String key : new String[] { "all", "people", "vehicles" }) {
            options.addOption(new FilterOption(key, StringResources.getString(key)));
        }
        // The orientation is read once, here. The menu is not told about a later rotation.
        boolean landscape = activity.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        filterMenu = new FilterMenu(this, activity, options, landscape);

        // Collapsed, the strip hides behind the ruler; expanding slides it up above the ruler.
        int rulerHeight = (int) (60 * density);
        FrameLayout.LayoutParams carouselParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, BitmapCallback.itemHeight, Gravity.BOTTOM);
        // Worked at density 2: 120 - 114 = 6 px. The strip's bottom sits 6 px above the screen
        // edge, inside the ruler's 120 px band.
        carouselParams.bottomMargin = rulerHeight - (int) (57 * density);
        // A FrameLayout draws children in the order they are added. The strip goes in before the
        // ruler so the ruler covers it.
        root.addView(carousel, carouselParams);
        root.addView(timeline, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, rulerHeight, Gravity.BOTTOM));

        int buttonHeight = (int) (32 * density);
        FrameLayout.LayoutParams upDownParams = new FrameLayout.LayoutParams(
            (int) (96 * density), buttonHeight, Gravity.BOTTOM | Gravity.RIGHT);
        // Worked at density 2: 120 + 90 = 210 px. The buttons sit above the ruler plus one strip
        // height, clear of the expanded strip.
        upDownParams.bottomMargin = rulerHeight + BitmapCallback.itemHeight;
        root.addView(upDownButton, upDownParams);
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams(
            (int) (160 * density), buttonHeight, Gravity.BOTTOM | Gravity.LEFT);
        dateParams.bottomMargin = upDownParams.bottomMargin;
        root.addView(datePickerButton, dateParams);
        // Added last and full size, so the menu draws over everything else.
        root.addView(filterMenu, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The ruler gets a MotionSource as its touch listener, and the same object is passed to
        // bind. The first seek comes only after both views are bound.
        carousel.bind(this, events, upDownButton, datePickerButton);
        MotionSource motionSource = new MotionSource(activity, timeline);
        timeline.setOnTouchListener(motionSource);
        timeline.bind(this, motionSource, events);
        timeline.seekTo(System.currentTimeMillis());
        // Here only the ruler is redrawn when the events change.
        events.addListener(new EventCollectionListener() {
            public void onEventsChanged(EventCollection collection) {
                timeline.invalidate();
            }
        });
        upDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Chooses the direction from the carousel's current state, and animates both ways.
                if (carousel.isExpanded()) {
                    carousel.collapse(true);
                }
                else {
                    carousel.expand(true);
                }
            }
        });

        // Attaches over the host's existing content without replacing it. release takes it off
        // again.
        activity.addContentView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Events in: hand the camera's JSON array to parseEvents.
     */
    public EventCollection getEvents() {
        return events;
    }

    public MotionEventCarouselView getCarousel() {
        return carousel;
    }

    public TimelineScaleView getTimeline() {
        return timeline;
    }

    public DatePickerButton getDatePickerButton() {
        return datePickerButton;
    }

    public UpDownButtonView getUpDownButton() {
        return upDownButton;
    }

    public FilterMenu getFilterMenu() {
        return filterMenu;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public boolean isInteracting() {
        return interacting;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void setViewMode(ViewMode mode) {
        viewMode = mode;
    }

    @Override
    public void playFrom(long timeMillis) {
        timeline.seekTo(timeMillis);
    }

    @Override
    public void onCarouselTouched() {
        // A touch alone sets the flag. Here only a finished drag clears it, or a direct
        // setInteracting call.
        setInteracting(true);
    }

    @Override
    public void onCarouselDragStarted() {
        setInteracting(true);
    }

    @Override
    public void onCarouselDragFinished() {
        setInteracting(false);
    }

    @Override
    public void setInteracting(boolean interacting) {
        this.interacting = interacting;
    }

    public void onMenuInteraction() {
        setInteracting(true);
    }

    /**
     * The carousel applies its filter on the next change, so the change is sent again.
     */
    public void onFilterSelected(FilterOption option) {
        // The option key is mapped to an event type. That one type goes to both the carousel and
        // the ruler, so the two always filter alike.
        CvrEvent.EventType type = CvrEvent.getEventTypeByName(option.getKey());
        carousel.setFilter(type);
        timeline.setEventFilter(type);
        events.notifyListeners();
    }

    @Override
    public void onTimelineSwiped() {
        // When a swipe ends, playback follows the time now under the ruler's centre.
        timeline.seekTo(timeline.getCentreTime());
    }

    @Override
    public void onSeek(long timeMillis) {
        // Scrolls first, then marks the clip whose span covers the time.
        carousel.scrollToTime(timeMillis);
        carousel.selectEvent(timeMillis);
    }

    @Override
    public void release() {
        ((ViewGroup) root.getParent()).removeView(root);
    }
}
