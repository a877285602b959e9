/*
 * Runs a decaying fling on the thread that built it. fling starts a chain of steps posted about
 * every 16 ms; each step calls moveBy with the current velocity, then reduces its size by step.
 * Subclasses supply the movement, the stop test and the end hook.
 */
package com.elnotra.cvr;

import android.os.Handler;

public abstract class FlingAnimator {
    public enum Direction { LEFT, RIGHT }

    private static int DEFAULT_STEP = 2;

    private boolean running;
    private float velocity;

    private int step = DEFAULT_STEP;

    private boolean cancelled = false;

    protected Direction direction;

    private Handler handler;

    public FlingAnimator() {
        // The no-argument Handler binds to the constructing thread's Looper, so steps run on that
        // thread.
        handler = new Handler();
    }

    public void fling(float velocity) {
        // Each fling resets step to 2, so setStep only affects a fling that is already running.
        step = DEFAULT_STEP;
        this.velocity = velocity;
        running = true;
        direction = velocity < 0 ? Direction.LEFT : Direction.RIGHT;

        scheduleStep();
    }

    private void scheduleStep() {
        handler.postDelayed(new FlingStep(), 1000 / 60);
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        running = false;
    }

    public abstract boolean shouldStop();

    /**
     * Moves by velocity and returns the velocity to go on with. A bound returns 0, which ends the
     * fling.
     */
    public abstract float moveBy(float velocity);

    public abstract void onFlingEnd();

    public void setStep(int step) {
        this.step = step;
    }

    private class FlingStep implements Runnable {
        public void run() {
            if (cancelled || shouldStop()) {
                running = false;
                return;
            }

            velocity = moveBy(velocity);

            if (velocity == 0) {
                running = false;
                onFlingEnd();
                return;
            }

            // Example with step 2: starting at 10, moveBy sees 10, 8, 6 and 4. The next value, 2,
            // is not above step, so the fling ends.
            velocity = velocity - (velocity / Math.abs(velocity)) * step;
            if (Math.abs(velocity) > step) {
                scheduleStep();
            }
            else {
                running = false;
                onFlingEnd();
            }
        }
    }
}
