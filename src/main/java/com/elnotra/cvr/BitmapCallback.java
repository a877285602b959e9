/*
 * Binds one carousel slot to a CvrEvent and keeps its image and progress bar in step with it.
 * setMotionEvent cancels the old event's load, clears the views, then shows either a date label or
 * a framed thumbnail and starts the new event's load with this view as the callback.
 * onBitmapLoaded and reloadImage put a bitmap in. setSelectedTime turns the progress bar on only
 * while the given time lies inside this clip. init must run before any instance is built, because
 * the constructor sizes its children from the static fields.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One item of the clip carousel: the thumbnail of an event, or the label of a day header. It also
 * takes the bitmap from the event's load task, which calls it on a loader thread.
 */
public class BitmapCallback extends FrameLayout {
    /**
     * Each clip is taken to last 45 s. setSelectedTime uses this both as the window a time must
     * fall in and as the divisor for progress.
     */
    private static final long CLIP_DURATION = 45000;

    /**
     * These sizes are shared by every item and by CVRPlugin's layout. They stay 0 until init sets
     * them.
     */
    static int itemWidth;
    static int itemHeight;
    static int itemSpacing;
    static int sidePadding;
    static int headerWidth;
    static int marginOffset;

    private CvrEvent event;
    /**
     * Holds the index passed with the last binding, even when that binding was null; -1 only
     * before the first one.
     */
    private int eventIndex = -1;
    private final ImageView thumbnail;
    private final TextView label;
    private final TimelineProgressView progressView;

    /**
     * Sizes in pixels: items sit itemSpacing apart, each image sidePadding in from its view's left
     * edge, and a header or first clip of a day gets sidePadding + headerWidth more before it.
     */
    public static void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Worked at density 2: itemWidth 160, itemHeight 90, sidePadding 8, itemSpacing 160 + 16 =
        // 176, headerWidth 24. Each (int) cast truncates, so fractional densities round down.
        itemWidth = (int) (80 * density);
        itemHeight = (int) (45 * density);
        sidePadding = (int) (4 * density);
        itemSpacing = itemWidth + 2 * sidePadding;
        headerWidth = (int) (12 * density);
        marginOffset = sidePadding;
    }

    public BitmapCallback(Context context) {
        super(context);

        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image and the progress bar share these params, so the bar lies exactly over the
        // thumbnail. The label is headerWidth wider.
        LayoutParams imageParams = new LayoutParams(itemWidth, itemHeight);
        imageParams.leftMargin = sidePadding;
        addView(thumbnail, imageParams);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.rgb(42, 44, 45));
        LayoutParams labelParams = new LayoutParams(itemWidth + headerWidth, itemHeight);
        labelParams.leftMargin = sidePadding;
        addView(label, labelParams);

        progressView = new TimelineProgressView(context);
        // Added last, so it draws above the image and the label. Callers find it as child 2.
        addView(progressView, new LayoutParams(imageParams));
    }

    public void setMotionEvent(CvrEvent event, int index) {
        // The item is reused for other events, so the previous event's load is cancelled before
        // the switch.
        if (this.event != null) {
            this.event.cancelLoad();
        }
        this.event = event;
        eventIndex = index;
        // Cleared on every rebind, so a reused item never shows the old event's image while the
        // new one loads. The bar stays hidden until setSelectedTime finds this clip.
        thumbnail.setImageDrawable(null);
        progressView.setVisibility(View.GONE);
        // A null event leaves the item unbound: getEventTime then returns -1, and no load starts.
        if (event == null) {
            return;
        }

        boolean header = event.isHeader();
        label.setVisibility(header ? View.VISIBLE : View.GONE);
        thumbnail.setVisibility(header ? View.GONE : View.VISIBLE);
        if (header) {
            label.setText(event.getDateLabel());
        }
        else {
            // The first clip of a day is framed in the highlight colour.
            int frame = event.isHighlighted() ? (int) (2 * getResources().getDisplayMetrics().density) : 0;
            // The padding is the frame: at density 3 it is 6 px on each side, and the background
            // colour shows only in that border because CENTER_CROP fills the rest. Without the
            // highlight the padding is 0.
            thumbnail.setPadding(frame, frame, frame, frame);
            thumbnail.setBackgroundColor(event.isHighlighted() ? Color.rgb(30, 226, 201) : Color.DKGRAY);
            // The load task calls back into onBitmapLoaded on a loader thread.
            event.loadImage(this);
        }
    }

    public CvrEvent getMotionEvent() {
        return event;
    }

    public int getMotionEventIndex() {
        return eventIndex;
    }

    /**
     * The start of this item's clip, or -1 where there is no clip to play.
     */
    public long getEventTime() {
        return event == null || event.isHeader() ? -1 : event.getTimeMillis();
    }

    public void reloadImage() {
        // Shows an image the event already holds, with no new load. It does nothing while the
        // event has none.
        if (event != null && event.hasImage()) {
            thumbnail.setImageBitmap(event.getImage());
        }
    }

    /**
     * Called on a loader thread. The bitmap shows only if this item still shows the event it
     * belongs to.
     */
    public void onBitmapLoaded(final Bitmap bitmap) {
        // post moves the update to the UI thread, because views may only be touched there. The
        // check runs at that later moment. If the item was rebound in between, event is the new
        // one, its getImage is a different object, and the stale bitmap is dropped.
        post(new Runnable() {
            public void run() {
                if (event != null && bitmap != null && event.getImage() == bitmap) {
                    thumbnail.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Selects this item if its clip covers the time, and shows how far into the clip that is.
     */
    public void setSelectedTime(long timeMillis) {
        long start = getEventTime();
        // Both ends count. With start at 12:00:00, 12:00:30 gives progress 30000 / 45000 ≈ 0.667,
        // 12:00:45 gives 1.0, and 12:00:46 hides the bar. Headers and unbound items give -1 and
        // always hide it. The cast to float comes before the division, so the result is not cut to
        // 0.
        if (start != -1 && start <= timeMillis && timeMillis <= start + CLIP_DURATION) {
            event.setProgress((float) (timeMillis - start) / CLIP_DURATION);
            // The bar draws the value stored on the event, so the event and the bar stay in step.
            progressView.setProgress(event.getProgress());
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            progressView.setVisibility(View.GONE);
        }
    }
}
