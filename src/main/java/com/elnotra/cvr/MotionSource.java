/*
 * Maps SwipeGestureView's hooks onto the ruler. Each drag step scrolls it by the finger's x
 * change, the release velocity starts a fling, and a tap seeks to the tapped x.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The ruler's touch handler: a drag scrolls it, a release flings it, a tap seeks to that x.
 */
class MotionSource extends SwipeGestureView {
    private TimelineScaleView timeline;

    public MotionSource(Context context, TimelineScaleView timeline) {
        super(context);

        this.timeline = timeline;
    }

    @Override
    public void onDragRelease(float v) {
        timeline.fling(v);
    }

    @Override
    public boolean onTapAt(MotionEvent event) {
        // x is truncated to whole pixels. The true result is not read by SwipeGestureView.
        timeline.seekToX((int) event.getX());
        return true;
    }

    @Override
    protected void dragBy(float dx) {
        timeline.scrollBy(dx);
    }
}
