/*
 * Callbacks the carousel uses to read and set the plug-in's playback, view-mode and interaction
 * state, plus a shared logging helper.
 */
package com.elnotra.cvr;

import android.util.Log;

/**
 * What the carousel asks of the plug-in: playback, view mode and interaction state.
 */
public interface CarouselController {
    enum ViewMode { TIMELINE, CLIPVIEW }

    /**
     * Logs at info level under the tag "CVRPlugin", with the name as the whole message.
     */
    static void logEvent(String name) {
        Log.i("CVRPlugin", name);
    }

    boolean isPaused();

    void setPaused(boolean paused);

    void setViewMode(ViewMode mode);

    void playFrom(long timeMillis);

    void onCarouselTouched();

    void onCarouselDragStarted();

    void onCarouselDragFinished();

    void setInteracting(boolean interacting);
}
