/*
 * Draws a scrollable time scale that shows range milliseconds across the view's width, using seven
 * TimelineSegmentView labels that wrap around cycleWidth as it scrolls. scrollOffset is the single
 * scroll state: scrollBy clamps a pixel delta so the centre stays between the CVR start and now,
 * repositions every segment and derives centreTime from the segment under the screen centre.
 * onDraw reads centreTime and range to place backgrounds, event icons from the bound
 * EventCollection and the live marker, and trims segments outside the recorded span. Seeks, nudges
 * and taps turn times back into offsets and report the clamped time to the controller, so bind
 * must run before drawing or seeking.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class TimelineScaleView extends FrameLayout {

  /**
   * Feeds fling steps into scrollBy, stops while a touch is active, and when finished tells the
   * controller and logs the direction.
   */
  private class TimelineSwipeListener extends FlingAnimator {
    @Override
    public float moveBy(float value) {
      return scrollBy(value);
    }

    @Override
    public boolean shouldStop() {
      return motionSource.isTouching();
    }

    @Override
    public void onFlingEnd() {
      timelineController.onTimelineSwiped();
      CarouselController.logEvent("timeline-swiped-" + (direction == Direction.LEFT ? "left" : "right"));
    }
  }

  private float density;
  private Paint paint;
  /**
   * Time at the horizontal centre, recomputed by every scrollBy; fractionOf and the seek methods
   * all work relative to it.
   */
  private long centreTime;
  private final int visibleCount = 7;
  private int segmentWidth;
  private int cycleWidth;
  private int rowHeight;
  private long startTime;
  /**
   * Visible time span in ms, starting from the first configured range in hours; one hour is 3 600
   * 000.
   */
  private long range = StringResources.rangeHours[0] * (60L * 60 * 1000);

  private TimelineController timelineController;
  private MotionSource motionSource;
  private EventCollection eventSource;
  private Context context;

  private boolean portrait = true;
  private HashMap<String,Integer> colorMap = new HashMap<>();
  private HashMap<String,Drawable> iconMap;
  private ArrayList<TimelineSegmentView> segmentViews = new ArrayList<>();
  private Drawable liveIcon;
  private float scrollOffset = 0;
  private TimelineSwipeListener swipeListener;

  /**
   * Set when neither the CVR start nor now is on screen, so onDraw resets segment visibility once
   * and skips that step on later frames until a scroll, seek or style change clears the flag.
   */
  private boolean needsRedraw = false;
  private CvrEvent.EventType eventFilter = CvrEvent.EventType.ALL;
  private int bottomMargin = 0;

  public TimelineScaleView(Context c, AttributeSet a) {
    super (c, a);
    context = c;
    swipeListener = new TimelineSwipeListener();
    scrollOffset = 0;
    density = getResources().getDisplayMetrics().density;
    paint = new Paint();

    // Keys are a colour role plus "Portrait" or "Landscape"; onDraw appends the current
    // orientation when looking them up.
    colorMap.put("historyBGPortrait", Color.WHITE);
    colorMap.put("historyBGLandscape", Color.argb(190, 0, 0, 0));
    colorMap.put("liveMarker", Color.rgb(30, 226, 201));
    colorMap.put("topBorderPortrait", Color.rgb(164, 164, 164));
    colorMap.put("topBorderLandscape", Color.rgb(106, 106, 112));
    colorMap.put("bottomBorderPortrait", Color.rgb(199, 205, 210));
    colorMap.put("bottomBorderLandscape", 0x0);
    colorMap.put("motionEventContainerPortrait", Color.rgb(238, 241, 243));
    colorMap.put("motionEventContainerLandscape", Color.argb(125, 0, 0, 0));

    liveIcon = VectorDrawableCompat.create(getResources(),
        ResourceIds.getId("drawable", "ic_icon_cvr_live"), null);
    liveIcon.setTint(colorMap.get("liveMarker"));

    try {
      Drawable unknownIcon = VectorDrawableCompat.create(getResources(),
          ResourceIds.getId("drawable", "ic_motion_event_unknown"), null);
      Drawable peopleSmallIcon = VectorDrawableCompat.create(getResources(),
          ResourceIds.getId("drawable", "ic_motion_event_people"), null);
      Drawable vehiclesSmallIcon = VectorDrawableCompat.create(getResources(),
          ResourceIds.getId("drawable", "ic_motion_event_vehicles"), null);
      iconMap = new HashMap<>();
      // Icon keys are the event type name, then the orientation, then "Small" for zoomed-out
      // sizes, matching the key onDraw builds.
      iconMap.put("Portrait", unknownIcon);
      iconMap.put("peoplePortrait", Drawable.createFromXml(getResources(),
          getResources().getXml(getResources().getIdentifier("ic_cvr_icon_people_on_white", "drawable", context.getPackageName()))));
      iconMap.put("vehiclesPortrait", Drawable.createFromXml(getResources(),
          getResources().getXml(getResources().getIdentifier("ic_cvr_icon_vehicles_on_white", "drawable", context.getPackageName()))));
      iconMap.put("Landscape", unknownIcon);
      iconMap.put("peopleLandscape", Drawable.createFromXml(getResources(),
          getResources().getXml(getResources().getIdentifier("ic_cvr_icon_people_on_black", "drawable", context.getPackageName()))));
      iconMap.put("vehiclesLandscape", Drawable.createFromXml(getResources(),
          getResources().getXml(getResources().getIdentifier("ic_cvr_icon_vehicles_on_black", "drawable", context.getPackageName()))));

      iconMap.put("PortraitSmall", unknownIcon);
      iconMap.put("LandscapeSmall", unknownIcon);
      iconMap.put("peoplePortraitSmall", peopleSmallIcon);
      iconMap.put("peopleLandscapeSmall", peopleSmallIcon);
      iconMap.put("vehiclesPortraitSmall", vehiclesSmallIcon);
      iconMap.put("vehiclesLandscapeSmall", vehiclesSmallIcon);
    } catch (XmlPullParserException | IOException e) {
    }

    // ViewGroups skip onDraw by default; this enables it so the scale gets painted.
    this.setWillNotDraw(false);

    // Segments must exist before scrollBy(0), which positions them and sets centreTime.
    layoutSegments();
    scrollBy(0);
  }

  public void bind(TimelineController tlController, MotionSource mSource, EventCollection eSource) {
    timelineController = tlController;
    motionSource = mSource;
    eventSource = eSource;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    String orient = portrait ? "Portrait" : "Landscape";
    long nowTime = getNowTime();
    long cvrStartTime = getCVRStartTime();
    long visibleStartTime = centreTime - range / 2;

    boolean cvrStartVisible = visibleStartTime <= cvrStartTime && cvrStartTime <= visibleStartTime + range;
    boolean nowTimeVisible = visibleStartTime <= nowTime && nowTime <= visibleStartTime + range;

    // Off-screen sentinels: with neither edge visible, no segment is trimmed on either side.
    float cvrStart = -100000;
    float now = 100000;
    // When now is visible, only now is passed and cvrStart keeps its sentinel; the live x sits 1.5
    // dp right of the exact time.
    if (nowTimeVisible) {
      now = (float) (fractionOf(nowTime) * getWidth() + 1.5 * density);
      updateSegmentVisibility(cvrStart, now);
      needsRedraw = false;
    } else if (cvrStartVisible) {
      cvrStart = (int) (fractionOf(cvrStartTime) * getWidth());
      updateSegmentVisibility(cvrStart, now);
      needsRedraw = false;
    } else if (!needsRedraw) {
      needsRedraw = true;
      updateSegmentVisibility(cvrStart, now);
    }

    paint.setColor(colorMap.get("historyBG" + orient));
    canvas.drawRect(0, 0, getWidth(), getHeight() + 20 * density, paint);

    paint.setStrokeWidth(density);
    paint.setColor(colorMap.get("topBorder" + orient));
    canvas.drawLine(0, (int) density / 2, getWidth(),
        (int) density / 2, paint);

    paint.setColor(colorMap.get("bottomBorder" + orient));
    canvas.drawLine(0, getHeight() - (int) density / 2, getWidth(),
        getHeight() - (int) density / 2, paint);

    paint.setStrokeWidth(16 * density);
    paint.setColor(colorMap.get("motionEventContainer" + orient));
    // The event strip runs from the CVR start or left edge to now or the right edge, 16 dp above
    // the bottom inset.
    canvas.drawLine(cvrStartVisible ? cvrStart : 0,
        getHeightExMargin() - 16 * density, nowTimeVisible ? now : getWidth(),
        getHeightExMargin() - 16 * density, paint);

    // Icons up to a tenth of the range outside the window are still drawn, so ones straddling an
    // edge stay partly visible.
    long buffer = range / 10;
    long before = centreTime - range / 2 - buffer;
    long after = before + range + 2 * buffer;
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    paint.setColor(colorMap.get("historyBGLandscape"));

    int size = 0;
    int yOffset = 0;
    for (CvrEvent event : eventSource.getEvents()) {
      // Stops at the first event past the window, which requires events in ascending time order.
      if (event.getTimeMillis() > after) {
        break;
      }
      if (before <= event.getTimeMillis()) {
        if (eventFilter != CvrEvent.EventType.ALL && eventFilter != event.getType()) continue;
        CvrEvent.EventType type = event.getType();
        boolean unknown = type == CvrEvent.EventType.UNKNOWN;
        // Integer division: any range from 1 hour up to just under 2 hours counts as zoomed in and
        // gets 16 dp icons; other ranges get 10 dp ones.
        boolean zoomedIn = range / (60 * 60 * 1000) == 1;

        String key = CvrEvent.getEventTypeName(type) + orient + (zoomedIn ? "" : "Small");
        Drawable icon = iconMap.get(key);

        size = (unknown || !zoomedIn) ? 10 : 16;
        yOffset = size == 10 ? 21 : 24;

        // Placed against the screen width; adding half the size here and subtracting the full size
        // in the translate centres the icon on its time.
        int x = (int) (fractionOf(event.getTimeMillis()) * screenWidth
            + size / 2 * density);
        icon.setBounds(0, 0, (int) (size * density), (int) (size * density));

        // The translate is undone afterwards, so each icon and the live marker start from the same
        // canvas origin.
        canvas.translate(x - size * density, getHeightExMargin() - yOffset * density);
        icon.draw(canvas);
        canvas.translate(-x + size * density, -(getHeightExMargin() - yOffset * density));
      }
    }

    paint.setStrokeWidth(3 * density);
    paint.setColor(colorMap.get("liveMarker"));

    if (nowTimeVisible) {
      canvas.drawLine(now, density, now, getHeightExMargin(), paint);

      // Two short strokes between 17 and 23 dp form a small mark on the line, followed by the 27
      // by 12 dp live icon.
      canvas.drawLine(now, 23 * density, now + 4 * density, 19 * density, paint);
      canvas.drawLine(now, 17 * density, now + 3 * density, 20 * density, paint);

      liveIcon.setBounds(0, 0, (int) (27 * density), (int) (12 * density));
      canvas.translate(now + 6 * density, 14 * density);
      liveIcon.draw(canvas);
      canvas.translate(-(now + 6 * density), -(14 * density));
    }
  }

  /**
   * For each segment, from is the fraction hidden before the CVR start and to is the fraction shown
   * up to now. A segment containing now is checked against now only.
   */
  private void updateSegmentVisibility(float cvrStart, float now) {
    for (TimelineSegmentView seg : segmentViews) {
      float to;
      float from;
      if (seg.getX() > now) {
        to = 0;
        from = 0;
      } else if (seg.getX() + seg.getWidth() > now) {
        // With a segment at x 100, width 180 and now at 190, to is 0.5, so only the left half
        // shows.
        to = (now - seg.getX()) / seg.getWidth();
        from = 0;
      } else if (seg.getX() + seg.getWidth() < cvrStart) {
        to = 0;
        from = 0;
      } else {
        from = seg.getX() < cvrStart ? (cvrStart - seg.getX()) / seg.getWidth() : 0;
        to = 1;
      }
      seg.setVisibleRange(from, to);
    }
  }

  private void layoutSegments() {
    // Six segments span the width and a seventh fills the gap while one wraps; 1080 px gives 180
    // px segments and a 1260 px cycle.
    segmentWidth = getResources().getDisplayMetrics().widthPixels / 6;
    cycleWidth = segmentWidth * visibleCount;
    rowHeight = (int) (20 * density);

    long cycle = StringResources.rangeHours[StringResources.rangeHours.length - 1] * (60L * 60 * 1000);
    startTime = getCVRStartTime();
    startTime -= 3 * cycle;
    // Moves the base three cycles of the longest range before the CVR start, then rounds it down
    // to a cycle boundary in local standard time (raw offset, no daylight saving), so segment
    // times fall on whole cycles.
    startTime -= (startTime + StringResources.getTimeZone().getRawOffset()) % cycle;

    for (int i = 0; i < visibleCount; i++) {
      float offset = scrollOffset + segmentWidth * i;
      // Keeps margins in [-segmentWidth, cycleWidth - segmentWidth): offset -200 with a 1260 cycle
      // maps to 1060, giving margin 880.
      int leftMargin = positiveMod((int) offset, cycleWidth) - segmentWidth;
      long ts = timeAtOffset(offset);
      TimelineSegmentView v = new TimelineSegmentView(context, ts, segmentWidth);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(segmentWidth, rowHeight);
      lp.leftMargin = leftMargin;
      lp.gravity = Gravity.TOP;
      v.setLayoutParams(lp);
      this.addView(v, lp);
      segmentViews.add(v);
    }
  }

  /**
   * Returns the applied delta, which the fling animator receives through moveBy; clamping uses the
   * centreTime from before the move.
   */
  public float scrollBy(float value) {
    float delta = clampDelta(value);

    scrollOffset += delta;
    needsRedraw = false;

    int centreX = getResources().getDisplayMetrics().widthPixels / 2;

    for (int i = 0; i < visibleCount; i++) {
      TimelineSegmentView segView = segmentViews.get(i);
      float offset = scrollOffset + segmentWidth * i;
      int leftMargin = positiveMod((int) offset, cycleWidth) - segmentWidth;

      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) segView.getLayoutParams();
      lp.leftMargin = leftMargin;
      segView.setLayoutParams(lp);
      long ts = segmentTime(i, offset);

      if (ts != segView.getTimestamp()) {
        segView.setTimestamp(ts);
      }

      // The segment whose left edge lies within one width left of centre sets centreTime by
      // interpolation: with centre 540, margin 450, width 180 and 10 min segments, centreTime is
      // ts plus 5 min.
      if (centreX - segmentWidth <= leftMargin && leftMargin < centreX) {
        centreTime = ts + (long) ((float) (centreX - leftMargin) / segmentWidth
            * getSegmentDuration());
      }
    }

    return delta;
  }

  /**
   * Turns the time to now and the time back to the CVR start into pixels at the current centre.
   * Negative deltas move toward now and positive ones toward the past, each capped at that
   * distance.
   */
  private float clampDelta(float offset) {
    float nowSegFraction = (float) (getNowTime() - centreTime) / getSegmentDuration();
    float nowWidth = segmentWidth * nowSegFraction;

    float cvrStartSegFraction = (float) (centreTime - getCVRStartTime()) / getSegmentDuration();
    float cvrStartWidth = cvrStartSegFraction * segmentWidth;

    float result = offset;
    if (offset < 0 && Math.abs(offset) > nowWidth) {
      result = -nowWidth;
    } else if (offset > 0 && offset > cvrStartWidth) {
      result = cvrStartWidth;
    }
    return result;

  }

  private long timeAtOffset(float offset) {
    return (long) (startTime + offset / segmentWidth * getSegmentDuration());
  }

  /**
   * Java's % keeps the dividend's sign, so a negative result is shifted up by m.
   */
  private int positiveMod(int i, int m) {
    if (i < 0) {
      return i % m + m;
    } else {
      return i % m;
    }
  }

  private long getNowTime() {
    // Now trails the clock by one minute.
    return System.currentTimeMillis() - 60000;
  }

  private long getCVRStartTime() {
    // Adds back the minute that getNowTime removed, so this is the clock time minus cvrDuration.
    return getNowTime() - StringResources.cvrDuration + 60000;
  }

  /*
   * returns start time of segment with left edge at x offset
   */
  private long segmentTime(int segIndex, float offset) {
    long duration = getSegmentDuration();
    // Each full cycle of offset shifts the segment by seven durations: offset 1300 with a 1260
    // cycle floors to 1, giving startTime plus duration times (segIndex - 7).
    return startTime + duration * (long) (segIndex - Math.floor(offset / cycleWidth) * visibleCount);
  }

  private void setOffsetForTime(long timeMillis) {
    // A later target lowers the offset: with 10 min segments 180 px wide, a target 5 min after
    // centreTime subtracts 90 px. A scrollBy(0) must follow to update centreTime.
    scrollOffset += (float) (centreTime - timeMillis) / getSegmentDuration() * segmentWidth;
  }

  private long getSegmentDuration() {
    return range / 6;
  }

  private int getHeightExMargin() {
    return getHeight() - bottomMargin;
  }

  public void seekToX(int x) {
    // Maps x linearly onto the window: a quarter of the width gives centreTime minus range / 4.
    seekTo((int) ((float) x / getWidth() * range - range / 2) + centreTime);
  }

  public void nudge(boolean forward) {
    seekTo(centreTime + (forward ? 1 : -1) * 15000);
  }

  /**
   * Clamps to [CVR start, now], shifts the offset, lets scrollBy(0) recompute the layout and
   * centreTime, then reports the clamped time.
   */
  public void seekTo(long timeMillis) {
    needsRedraw = false;
    long nowTime = getNowTime();
    long cvrStartTime = getCVRStartTime();
    long seekTime = timeMillis;
    if (timeMillis > nowTime) {
      seekTime = nowTime;
    } else if (timeMillis < cvrStartTime) {
      seekTime = cvrStartTime;
    }
    setOffsetForTime(seekTime);
    scrollBy(0);
    timelineController.onSeek(seekTime);
  }

  public void setRange(long value) {
    long previousRange = range;
    range = value;

    // Keeps the centre time: going from 6 h to 1 h scales the offset by 6, and segFraction 24
    // shifts it by 20 segment widths.
    scrollOffset *= ((float) previousRange / range);
    float segFraction = (float) (previousRange * 4) / range;
    scrollOffset -= (segFraction - 4) * segmentWidth;
    scrollBy(0);
  }

  public long getCentreTime() {
    return centreTime;
  }

  public float fractionOf(long timeMillis) {
    // 0 at the left edge and 1 at the right: with a 1 h range, centreTime plus 15 min gives 0.75.
    return (float) (timeMillis - centreTime + range / 2) / range;
  }

  public long getRange() {
    return range;
  }

  public void setEventFilter(CvrEvent.EventType filter) {
    eventFilter = filter;
    this.invalidate();
  }

  public void applyStyle(boolean portrait, int bottomMargin) {
    this.portrait = portrait;
    this.needsRedraw = false;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    this.bottomMargin = (int)(metrics.density * bottomMargin);
    for (TimelineSegmentView seg : segmentViews) {
      this.removeView(seg);
    }
    segmentViews.clear();

    // Scales the offset by the width-based over the height-based segment size, 180 / 320 = 0.5625
    // on a 1080 by 1920 display, before layoutSegments recomputes segmentWidth from the width.
    scrollOffset *= (float)(metrics.widthPixels / 6) / (metrics.heightPixels / 6);
    layoutSegments();

    for (TimelineSegmentView seg : segmentViews) {
      seg.setStyle(portrait);
    }
    scrollBy(0);
  }

  public void detach() {
    // The fling is cancelled before motionSource is cleared, because the swipe listener's
    // shouldStop reads it.
    swipeListener.cancel();
    motionSource = null;
    timelineController.release();
  }

  public void fling(float value) {
    // Velocity is scaled down by 100 before the animator uses it.
    swipeListener.fling(value / 100.0f);
  }
  public boolean isAnimating() {
    return swipeListener != null && swipeListener.isRunning();
  }
}
