/*
 * Callbacks from the ruler to the plug-in: swipe end, seek, removal.
 */
package com.elnotra.cvr;

/**
 * What the ruler asks of the plug-in.
 */
public interface TimelineController {
    void onTimelineSwiped();

    void onSeek(long timeMillis);

    void release();
}
