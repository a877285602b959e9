/*
 * Checks how SwipeGestureView tells a tap from a horizontal drag, using a subclass that records
 * each callback it receives in order. Each test feeds raw MotionEvents straight to onTouch and
 * compares the whole recorded sequence, so both the order of the callbacks and any missing ones
 * count. Every gesture is expected to end with exactly one reset, whether it ends with a release,
 * a tap or a cancel.
 */
package com.elnotra.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tap against drag, canDrag, and the reset that ends every gesture.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeGestureViewTest {

    /**
     * Logs each callback as a short string instead of moving anything, so the tests can compare
     * the whole gesture as one string.
     */
    private static class Recorder extends SwipeGestureView {
        final List<String> calls = new ArrayList<>();
        /**
         * Returned from canDrag, letting a test turn dragging off.
         */
        boolean draggable = true;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void onDragBegin(float v) {
            calls.add("begin");
        }

        @Override
        public void onDragRelease(float v) {
            // Only the sign of the release velocity is logged, so the test does not depend on how
            // velocity is computed.
            calls.add("release " + (v > 0 ? "+" : "-"));
        }

        @Override
        public void onDragFinish(float v) {
            calls.add("finish");
        }

        @Override
        public boolean onTapAt(MotionEvent event) {
            calls.add("tap " + (int) event.getX());
            return true;
        }

        @Override
        protected void dragBy(float dx) {
            calls.add("scroll " + (int) dx);
        }

        @Override
        protected boolean canDrag() {
            return draggable;
        }

        @Override
        protected void onGestureReset() {
            calls.add("reset");
        }
    }

    private Recorder view;

    @Before
    public void setUp() {
        view = new Recorder(RuntimeEnvironment.getApplication());
    }

    /**
     * Creates an event at the given x with down time 0 and y 0, and recycles it after dispatch
     * because obtained events come from a shared pool.
     */
    private void send(int action, float x, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 0, 0);
        view.onTouch(view, event);
        event.recycle();
    }

    @Test
    public void moveWithinSlopIsATapAndPastItADrag() {
        send(MotionEvent.ACTION_DOWN, 100, 0);
        // A 2 px move is within the touch slop, so no drag begins and the up counts as a tap.
        send(MotionEvent.ACTION_MOVE, 102, 10);
        assertTrue(view.isTouching());
        send(MotionEvent.ACTION_UP, 102, 20);
        assertEquals("[tap 102, reset]", view.calls.toString());
        assertFalse(view.isTouching());

        view.calls.clear();
        send(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving 30 px starts a drag, and the first scroll is the full 30 px from the down point
        // rather than the distance beyond the slop; the next move scrolls only the 20 px since the
        // previous one.
        send(MotionEvent.ACTION_MOVE, 130, 110);
        send(MotionEvent.ACTION_MOVE, 150, 120);
        send(MotionEvent.ACTION_UP, 150, 130);
        assertEquals("[begin, scroll 30, scroll 20, release +, finish, reset]", view.calls.toString());
    }

    @Test
    public void noDragWhileCanDragIsFalse() {
        view.draggable = false;
        send(MotionEvent.ACTION_DOWN, 100, 0);
        // An 80 px move that would otherwise drag ends as a tap at the up position when canDrag is
        // false.
        send(MotionEvent.ACTION_MOVE, 20, 10);
        send(MotionEvent.ACTION_UP, 20, 20);
        assertEquals("[tap 20, reset]", view.calls.toString());
    }

    @Test
    public void cancelEndsTheTouchWithoutTapOrRelease() {
        send(MotionEvent.ACTION_DOWN, 100, 0);
        send(MotionEvent.ACTION_MOVE, 60, 10);
        // Cancel after a drag gives only the reset, with no tap, release or finish.
        send(MotionEvent.ACTION_CANCEL, 60, 20);
        assertEquals("[begin, scroll -40, reset]", view.calls.toString());
        assertFalse(view.isTouching());
    }
}
