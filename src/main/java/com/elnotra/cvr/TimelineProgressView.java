/*
 * Draws a white frame around the view and, once progress is set, a progress bar along the bottom.
 * Drag values go through updateFromDrag, which snaps them and decides whether the stronger
 * dragging frame shows.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class TimelineProgressView extends FrameLayout {

    private Paint paint;
    private final static int PROGRESS_COLOR = Color.rgb(43, 156, 216);

    private int strokeWidth = 2;
    private boolean dragging = false;

    private float progress = -1;

    public TimelineProgressView(Context context) {
        super(context);

        // FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The compound assignment truncates to int: 2 dp at density 2.75 gives 5 px.
        strokeWidth *= metrics.density;

        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.WHITE);

        paint.setStyle(Paint.Style.STROKE);

        // Outside a drag the frame is thinner and dimmer: with a 5 px stroke, 5 * 3 / 4 gives 3 px
        // in integer math.
        float thickness = dragging && progress != -1 ? strokeWidth : strokeWidth * 3 / 4;
        paint.setAlpha(dragging && progress != -1 ? 200 : 100);
        paint.setStrokeWidth(thickness);
        canvas.drawRect(thickness / 2, thickness / 2, getWidth() - thickness / 2, getHeight() - thickness / 2, paint);

        if (progress != -1) {
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(strokeWidth, getHeight() - strokeWidth*2, getWidth() - strokeWidth, getHeight() - strokeWidth, paint);

            paint.setColor(PROGRESS_COLOR);
            paint.setAlpha(255);
            // The blue fill runs from the left edge to progress times the width, over the bottom
            // two stroke widths, and is drawn on top of the faint track.
            canvas.drawRect(0, getHeight() - strokeWidth*2, getWidth() * progress, getHeight(), paint);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;

        invalidate();
    }

    public float updateFromDrag(float progress) {
        dragging = false;
        // -1 changes nothing, a value above 0.98 snaps to 1, exactly 0 hides the bar but returns
        // 0, and anything else marks a drag. This method does not call invalidate.
        if (progress == -1) {
            return -1;
        }
        else if (progress > 0.98) {
            progress = 1;
            this.progress = 1;
        }
        else if (progress == 0) {
            this.progress = -1;
        }
        else {
            dragging = true;
            this.progress = progress;
        }

        return progress;
    }

    public boolean isDragging() {
        return dragging;
    }
}
