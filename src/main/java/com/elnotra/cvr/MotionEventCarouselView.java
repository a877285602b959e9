/*
 * Shows a horizontally scrolling strip of motion-event thumbnails using a fixed pool of
 * BitmapCallback views that are recycled as the strip scrolls. Event lists arrive through
 * onEventsChanged, which copies the filtered events into a private EventCollection, records header
 * and highlighted positions, and calls refresh to rebuild the scroll bounds and jump to the newest
 * end. Scrolls, fling steps, seeks and image-load notices all funnel into scrollBy, which wraps
 * each pooled view's margin around carouselWidth and reassigns events whose index no longer
 * matches. bind must run before any event or touch callback, because it creates eventSource and
 * the gesture handler that those paths read.
 */
package com.elnotra.cvr;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class MotionEventCarouselView extends FrameLayout
    implements ImageLoadCallback, EventCollectionListener {

  /**
   * Drives fling steps through scrollBy, halts as soon as a finger is down, and logs the swipe
   * direction once the fling ends.
   */
  private class ClipSwipeListener extends FlingAnimator {
    @Override
    public float moveBy(float value) {
      return scrollBy(value);
    }

    @Override
    public boolean shouldStop() {
      return touchListener.isTouching();
    }

    @Override
    public void onFlingEnd() {
      CarouselController.logEvent("clipview-swiped-" + (direction == Direction.LEFT ? "left" : "right"));
    }
  }

  /**
   * Extra overscroll allowed at each end, in dp; refresh multiplies it by density.
   */
  private static final int SCROLLABLE_MARGIN = 15;
  private static final int PREFETCH_COUNT = 32;

  private CarouselController controller;
  private CarouselGestureHandler touchListener;
  private ClipSwipeListener swipeListener;
  private UpDownButtonView upDownButton;

  private EventCollection eventSource;
  private final int baseDuration = 200;
  /**
   * Horizontal scroll position in pixels, held inside [minScroll, maxScroll] by clampOffset;
   * minScroll is the newest end.
   */
  private float scrollOffset = 0;
  private float density = 2.0f;
  private int carouselWidth;
  private int firstIndex;
  private int visibleCount = 8;
  private int minScroll;
  private int maxScroll;

  private DatePickerButton datePickerButton;
  private ArrayList<BitmapCallback> itemViews = new ArrayList<>();
  private boolean expanded = false;

  private Context context;
  /**
   * Guards repositionPending, which onLoadFinished can set from another thread while scrollBy
   * reads it on the UI thread.
   */
  private final Object lock = new Object();
  private boolean repositionPending = false;
  /**
   * Ascending indices of header or highlighted events; offsetBefore relies on this order to stop
   * early.
   */
  private ArrayList<Integer> eventIndices = new ArrayList<>();
  /**
   * Read only when onEventsChanged re-filters, so setFilter takes effect with the next event
   * update.
   */
  private CvrEvent.EventType filter = CvrEvent.EventType.ALL;

  public MotionEventCarouselView(Context c, AttributeSet a) {
    super (c, a);
    context = c;
    swipeListener = new ClipSwipeListener();
    CvrEvent.setLoadCallback(this);
    BitmapCallback.init(c);
    initItemViews(c);
  }

  public void bind(CarouselController cc, EventCollection e, UpDownButtonView udButton,
                   DatePickerButton dpButton) {
    controller = cc;
    eventSource = new EventCollection();
    upDownButton = udButton;
    datePickerButton = dpButton;
    e.addListener(this);
    touchListener = new CarouselGestureHandler(context, this, controller);
    this.setOnTouchListener(touchListener);
  }

  private void initItemViews(Context c) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    density = metrics.density;

    // Enough views to span the longer screen side plus three spares, so one pool fits both
    // orientations; 1920 / 240 gives 8, plus 3 makes 11 views.
    visibleCount = (int) Math.ceil(Math.max(metrics.widthPixels, metrics.heightPixels) / BitmapCallback.itemSpacing) + 3;
    // One full wrap width: scrollBy takes margins modulo this value, so a view leaving one edge
    // reappears at the other.
    carouselWidth = visibleCount * BitmapCallback.itemSpacing;

    for (int i = 0; i < visibleCount; i++) {
      LayoutParams lp = new LayoutParams(BitmapCallback.itemWidth + (BitmapCallback.sidePadding + BitmapCallback.headerWidth) * 2,
          BitmapCallback.itemHeight);
      lp.leftMargin = (BitmapCallback.sidePadding + BitmapCallback.itemSpacing * i) + offsetBefore(i) - BitmapCallback.marginOffset;
      lp.topMargin = 0;
      BitmapCallback iv = new BitmapCallback(c);
      this.addView(iv, lp);
      itemViews.add(iv);
    }
  }

  public void refresh() {
    // Aligns the pool with the newest visibleCount events; a view whose getEvent result is null is
    // hidden.
    firstIndex = eventSource.getSize() - visibleCount;

    for (int i = 0; i < visibleCount; i++) {
      CvrEvent ev = eventSource.getEvent(firstIndex + i);
      if (ev == null) {
        itemViews.get(i).setVisibility(View.GONE);
        continue;
      }

      itemViews.get(i).setVisibility(View.VISIBLE);
      itemViews.get(i).setMotionEvent(ev, firstIndex + i);
    }

    DisplayMetrics metrics = new DisplayMetrics();
    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

    int rightMargin = offsetBefore(eventSource.getSize() - 1);
    maxScroll = (eventSource.getSize() - visibleCount + 2) * BitmapCallback.itemSpacing
        - BitmapCallback.marginOffset - BitmapCallback.sidePadding;
    minScroll = maxScroll + Math.max(metrics.widthPixels, metrics.heightPixels)
        - eventSource.getSize() * BitmapCallback.itemSpacing - rightMargin + BitmapCallback.sidePadding - BitmapCallback.headerWidth;

    int marginDelta = (int) (SCROLLABLE_MARGIN * density);
    // If the content fits on screen, both bounds collapse to one value and the strip cannot
    // scroll; otherwise each end gets marginDelta of overscroll, for example 30 px at density 2.
    if (maxScroll <= minScroll) {
      maxScroll += marginDelta;
      minScroll = maxScroll;
    } else {
      minScroll -= marginDelta;
      maxScroll += marginDelta;
    }

    // Lands exactly on minScroll, the newest end, from any current offset.
    scrollBy(minScroll - scrollOffset);
    prefetchAround();
  }

  private void prefetchAround() {
    // Lowest event index currently mapped to any view, starting from the last index.
    int earliestBound = eventSource.getSize() - 1;
    for (int i = 0; i < visibleCount; i++) {
      int idx = indexAt(i, itemX(i));
      if (idx < earliestBound) {
        earliestBound = idx;
      }
    }

    // With earliestBound 100, this preloads indices 99 down to 68 and skips those that already
    // hold an image; the next loop covers the same count after the visible run.
    for (int i = earliestBound - 1; i > earliestBound - PREFETCH_COUNT - 1; i--) {
      if (i < 0 || eventSource.getEvent(i).hasImage()) {
        continue;
      }
      eventSource.getEvent(i).preload();
    }

    for (int i = visibleCount + earliestBound - 1; i < visibleCount + earliestBound + PREFETCH_COUNT - 1; i++) {
      if (i >= eventSource.getSize() || eventSource.getEvent(i).hasImage()) {
        continue;
      }
      eventSource.getEvent(i).preload();
    }
  }

  private float itemX(int viewIndex) {
    return (BitmapCallback.sidePadding + BitmapCallback.itemSpacing * viewIndex) + scrollOffset;
  }

  /**
   * Each completed wrap of carouselWidth shifts a view by visibleCount events, and a larger offset
   * means lower indices. With carouselWidth 2640 and 11 views, x = -3000 truncates to -1, so the
   * view shows firstIndex + i + 11.
   */
  private int indexAt(int i, float x) {
    return (int) (firstIndex + i - truncate(x / carouselWidth) * visibleCount);
  }

  private double truncate(double d) {
    return (d < 0) ? Math.ceil(d) : Math.floor(d);
  }

  /**
   * Pauses playback, switches the controller to clip view and slides the strip up 57 dp over half
   * the base duration, or at once when not animated.
   */
  public void expand(boolean animated) {
    expanded = true;
    upDownButton.onExpand();

    if (!controller.isPaused()) {
      controller.setPaused(true);
    }
    controller.setViewMode(CarouselController.ViewMode.CLIPVIEW);
    this
        .animate()
        .translationY(-57 * density)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .setDuration(animated ? baseDuration / 2 : 0);
  }

  /**
   * Reverses expand over the full 200 ms; playback is paused only while the view is fully opaque.
   */
  public void collapse(boolean animated) {
    expanded = false;
    upDownButton.onCollapse();
    if (swipeListener.isRunning()) {
      swipeListener.setStep(6);
    }
    if (!controller.isPaused() && this.getAlpha() == 1) {
      controller.setPaused(true);
    }
    controller.setViewMode(CarouselController.ViewMode.TIMELINE);
    this
        .animate()
        .translationY(0)
        .setInterpolator(new AccelerateDecelerateInterpolator())
        .setDuration(animated ? baseDuration : 0);
  }

  /**
   * Adds delta, clamps, then lays out every pooled view for the new offset. It returns the applied
   * delta, or 0 once a bound was hit, and the fling animator receives that value through moveBy.
   */
  public float scrollBy(float delta) {
    scrollOffset += delta;
    if (clampOffset()) {
      delta = 0;
    }

    // A load that finishes after this point sets the flag again for its own pass.
    boolean reload;
    synchronized (lock) {
      reload = repositionPending;
      repositionPending = false;
    }

    CvrEvent midMotionEvent = null;
    for (int i = 0; i < visibleCount; i++) {
      BitmapCallback item = itemViews.get(i);

      float x = itemX(i);
      // The header offset comes from the index the view held before this pass; a replacement made
      // below only shows in the next pass.
      int leftMargin = ((int) x + offsetBefore(item.getMotionEventIndex())) % carouselWidth - BitmapCallback.itemSpacing * 2;

      // A view whose raw position falls between two and three item spacings is the middle event
      // shown on the date picker.
      if (leftMargin >= 0 && leftMargin < BitmapCallback.itemSpacing) {
        midMotionEvent = item.getMotionEvent();
      }

      LayoutParams lp = (LayoutParams) item.getLayoutParams();
      lp.leftMargin = leftMargin;

      // Replace the event if it no longer lines up.
      int idx = indexAt(i, x);
      CvrEvent ev = eventSource.getEvent(idx);
      CvrEvent cur = item.getMotionEvent();

      if ((cur == null && ev != null)
          || (cur != null && !cur.isSameEvent(ev))) {
        item.setVisibility(ev == null ? View.GONE : View.VISIBLE);
        item.setMotionEvent(ev, ev == null ? -1 : idx);
        // Views in the left half preload the event PREFETCH_COUNT indices lower, and views in the
        // right half the one PREFETCH_COUNT higher.
        boolean belowCentre = leftMargin < carouselWidth / 2;
        ev = eventSource.getEvent(idx + (belowCentre ? -1 : 1) * PREFETCH_COUNT);
        if (ev != null) {
          ev.preload();
        }
      }
      // After an image finishes loading, every view reloads once. The flag was taken and cleared
      // above.
      if (reload) {
        item.reloadImage();
      }
    }

    if (midMotionEvent != null) {
      datePickerButton.setTime(midMotionEvent.getTimeMillis());
    }
    this.requestLayout();
    return delta;
  }

  private boolean clampOffset() {
    boolean result = false;

    if (scrollOffset < minScroll) {
      scrollOffset = minScroll;
      result = true;
    } else if (scrollOffset > maxScroll) {
      scrollOffset = maxScroll;
      result = true;
    }
    return result;
  }

  private void collectEventIndices() {
    eventIndices.clear();
    int n = eventSource.getSize();
    // Starts at 1, so the first event never adds header width.
    for (int i = 1; i < n; i++) {
      CvrEvent ev = eventSource.getEvent(i);
      if (ev.isHeader() || ev.isHighlighted()) {
        eventIndices.add(i);
      }
    }
  }

  /**
   * Extra pixels before an event are one sidePadding plus headerWidth for each recorded index at
   * or before it. With indices [3, 7], index 5 gets one extra width and index 7 gets two.
   */
  private int offsetBefore(int thisIndex) {
    int result = 0;
    int extraWidth = BitmapCallback.sidePadding + BitmapCallback.headerWidth;
    for (int i : eventIndices) {
      if (i > thisIndex) {
        break;
      }
      result += extraWidth;
    }
    return result;
  }

  public void scrollToTime(final long millis) {
    // Computed on the calling thread from the current offset; the scroll itself is posted to the
    // UI thread.
    final float delta = offsetForIndex(indexForTime(millis)) - scrollOffset;
    ((Activity)context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        scrollBy(delta);
        // The second pass recomputes margins with the indices the first pass assigned, since
        // scrollBy places each view by its previous index.
        scrollBy(0);
        prefetchAround();
      }
    });
   }

  private float offsetForIndex(int i) {
    return maxScroll - BitmapCallback.itemSpacing * i - offsetBefore(i) - BitmapCallback.sidePadding;
  }

  /**
   * Expects ascending times: walks back from the last event while the earlier neighbour is later
   * than millis. For times 10, 20, 30 and millis 25 it stops at index 2; anything before the first
   * event gives 0.
   */
  private int indexForTime(long millis) {
    int i = eventSource.getSize() - 1;
    while (i > 0
        && millis < eventSource.getEvent(i - 1).getTimeMillis()) {
      i--;
    }
    return i;
  }

  public void fling(float value) {
    if (isExpanded()) {
      // Flings only in expanded mode; raw velocity is scaled down by 100 for the animator.
      swipeListener.fling(value / 100.0f);
    }
  }

  /**
   * Hit-tests x against each view's image area, edges included, with -1 meaning no hit. The first
   * match starts playback from that event's time and unpauses.
   */
  public boolean handleTap(int x) {
    long result = -1;
    for (BitmapCallback item : itemViews) {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) item.getLayoutParams();
      if (lp.leftMargin + BitmapCallback.sidePadding <= x &&
          x <= lp.leftMargin + BitmapCallback.sidePadding + BitmapCallback.itemWidth) {
        result = item.getEventTime();
        break;
      }
    }
    if (result != -1) {
      controller.playFrom(result);
      controller.setPaused(false);
      CarouselController.logEvent("motion-event-clip-tapped");
      return true;
    } else {
      return false;
    }
  }

  public void selectEvent(long timeInMillis) {
    for (BitmapCallback item : itemViews) {
      item.setSelectedTime(timeInMillis);
    }
  }

  public boolean isExpanded() {
    return expanded;
  }

  public boolean isTouchActive() {
    return touchListener.isTouching();
  }

  public void setFilter(CvrEvent.EventType filter) {
    this.filter = filter;
  }

  @Override
  public void onLoadFinished() {
    synchronized (lock) {
      repositionPending = true;
      ((Activity)getContext()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          scrollBy(0);
        }
      });
    }
  }

  @Override
  public void onEventsChanged(EventCollection source) {
    // Indices are rebuilt before refresh, because its bounds and layout read them through
    // offsetBefore.
    eventSource.setEvents(source.filterEvents(filter));
    collectEventIndices();
    refresh();
  }

}
