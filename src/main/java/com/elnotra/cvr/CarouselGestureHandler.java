/*
 * Turns raw touches on the carousel into carousel and controller calls. The base gesture view
 * interprets each touch and calls back here. Drag callbacks move or fling the carousel, while the
 * begin, finish and reset callbacks keep the controller's interaction state in step.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bridges swipe gestures to the carousel: drags fling it, taps hit-test by x, and dragging is
 * allowed only while it is expanded.
 */
class CarouselGestureHandler extends SwipeGestureView {
    private MotionEventCarouselView carousel;

    private CarouselController controller;

    public CarouselGestureHandler(Context context, MotionEventCarouselView carousel, CarouselController controller) {
        super(context);

        this.carousel = carousel;
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The controller is told of each touch before the base class processes it, whatever
        // gesture that touch turns out to be.
        controller.onCarouselTouched();
        return super.onTouch(view, event);
    }

    @Override
    public void onDragMove(float v) {
        carousel.fling(v);
    }

    @Override
    public void onDragRelease(float v) {
        // Release passes its value to fling just as a move does.
        carousel.fling(v);
    }

    @Override
    public void onDragBegin(float v) {
        controller.onCarouselDragStarted();
    }

    @Override
    public void onDragFinish(float v) {
        controller.onCarouselDragFinished();
    }

    @Override
    public boolean onTapAt(MotionEvent event) {
        // The x position is truncated to whole pixels before the carousel hit-tests it.
        return carousel.handleTap((int)event.getX());
    }

    @Override
    protected void dragBy(float dx) {
        carousel.scrollBy(dx);
    }

    @Override
    protected boolean canDrag() {
        return carousel.isExpanded();
    }

    @Override
    protected void onGestureReset() {
        controller.setInteracting(false);
    }
}
