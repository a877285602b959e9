/*
 * Follows one touch stream at a time as a View.OnTouchListener set on another view. DOWN starts a
 * gesture and a VelocityTracker. A MOVE becomes a drag that feeds dragBy the x change since the
 * last step, and UP ends the gesture as a release with a velocity or as a tap. Subclasses supply
 * dragBy, onDragRelease and onTapAt, and may override canDrag and the begin, move, finish and
 * reset hooks. endGesture runs last on every UP or CANCEL, so state never carries into the next
 * gesture.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches into drag and tap hooks. A move past the touch slop, while canDrag(), begins a
 * drag; an up without a drag is a tap. Velocity is in x pixels per second, signed like dx.
 */
public abstract class SwipeGestureView extends View implements View.OnTouchListener {
    /**
     * The system touch slop in pixels, already scaled for density.
     */
    private final int touchSlop;
    /**
     * Non-null only from DOWN until UP or CANCEL.
     */
    private VelocityTracker velocityTracker;
    private boolean touching = false;
    private boolean dragging = false;
    /**
     * downX stays fixed for the slop test. lastX moves with each drag step, so dragBy gets
     * increments, not totals.
     */
    private float downX;
    private float lastX;

    public SwipeGestureView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isTouching() {
        return touching;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            dragging = false;
            downX = event.getX();
            lastX = downX;
            velocityTracker = VelocityTracker.obtain();
        }
        else if (!touching) {
            // A stream that did not start with a DOWN here is refused. Returning false leaves
            // those events to the view's own handling.
            return false;
        }
        // Every accepted event goes into the tracker, UP included, so the release velocity counts
        // the last movement.
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Before a drag starts, moves are ignored while canDrag is false or within the
                // slop. Once dragging, canDrag is not asked again. Worked with slop 16 and DOWN at
                // 50: a move to 60 is ignored, and a move to 70 starts the drag with dragBy(20).
                // lastX still equals downX, so the first step includes the slop distance.
                if (!dragging && (!canDrag() || Math.abs(x - downX) <= touchSlop)) {
                    break;
                }
                // Read once, so onDragBegin and onDragMove get the same value for this step.
                float velocity = velocity();
                if (!dragging) {
                    dragging = true;
                    onDragBegin(velocity);
                }
                dragBy(x - lastX);
                lastX = x;
                onDragMove(velocity);
                break;
            case MotionEvent.ACTION_UP:
                // Release and finish always come as a pair, in that order, with the same velocity.
                // Neither runs for a gesture that never became a drag.
                if (dragging) {
                    float releaseVelocity = velocity();
                    onDragRelease(releaseVelocity);
                    onDragFinish(releaseVelocity);
                }
                else {
                    onTapAt(event);
                }
                // Runs after the hooks, so they still see isTouching() true.
                endGesture();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel gives neither a release nor a tap, only the reset.
                endGesture();
                break;
        }
        // Consumes every event of a gesture it owns, even ones it did nothing with.
        return true;
    }

    private float velocity() {
        // 1000 gives pixels per second. For example, 20 px moved in 16 ms reads about 1250,
        // positive to the right.
        velocityTracker.computeCurrentVelocity(1000);
        return velocityTracker.getXVelocity();
    }

    private void endGesture() {
        touching = false;
        dragging = false;
        // The tracker goes back to the system pool and must not be used again, hence the null.
        velocityTracker.recycle();
        velocityTracker = null;
        // Runs last, after both flags are cleared.
        onGestureReset();
    }

    public void onDragBegin(float v) {
    }

    public void onDragMove(float v) {
    }

    public abstract void onDragRelease(float v);

    public void onDragFinish(float v) {
    }

    public abstract boolean onTapAt(MotionEvent event);

    protected abstract void dragBy(float dx);

    protected boolean canDrag() {
        return true;
    }

    protected void onGestureReset() {
    }
}
