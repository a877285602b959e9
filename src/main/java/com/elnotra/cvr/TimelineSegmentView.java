/*
 * Draws one ruler segment in three layers, back to front. First an optional recorded band between
 * two width fractions, then a tick from mid-height to the bottom at x 0, then the segment's HH:mm
 * start time near the bottom left. The portrait flag swaps every colour. The setters only store a
 * value and invalidate, and all drawing happens in onDraw at the view's current size.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One segment of the ruler: a tick at its left edge and the time of its start. The part between
 * fractions from and to of its width is recorded time, drawn as a band.
 */
public class TimelineSegmentView extends View {
    private long timestamp;
    /**
     * Fractions of the width, 0 at the left edge. With both at 0 no band is drawn.
     */
    private float recordedFrom = 0;
    private float recordedTo = 0;
    private boolean portrait = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    private final float density;

    public TimelineSegmentView(Context context, long timestamp, int width) {
        super(context);
        this.timestamp = timestamp;
        density = getResources().getDisplayMetrics().density;
        // 11 dp text.
        paint.setTextSize(11 * density);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        invalidate();
    }

    public void setVisibleRange(float from, float to) {
        recordedFrom = from;
        recordedTo = to;
        invalidate();
    }

    public void setStyle(boolean portrait) {
        this.portrait = portrait;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (recordedTo > recordedFrom) {
            paint.setColor(portrait ? Color.rgb(222, 236, 246) : Color.rgb(40, 60, 80));
            // Worked with width 200, from 0.25 and to 0.75: the band runs from x 50 to x 150, full
            // height.
            canvas.drawRect(recordedFrom * width, 0, recordedTo * width, height, paint);
        }

        // The tick and the label share this colour. It is set after the band so the band's colour
        // does not carry over.
        paint.setColor(portrait ? Color.rgb(42, 44, 45) : Color.rgb(230, 230, 230));
        paint.setStrokeWidth(density);
        // The integer division puts the tick's top at the middle pixel row, rounded down.
        canvas.drawLine(0, height / 2, 0, height, paint);

        // The zone is set on every draw, so a changed default zone shows on the next redraw.
        format.setTimeZone(StringResources.getTimeZone());
        // The text baseline sits 5 dp above the bottom, and the text starts 3 dp right of the
        // tick.
        canvas.drawText(format.format(new Date(timestamp)), 3 * density, height - 5 * density, paint);
    }
}
