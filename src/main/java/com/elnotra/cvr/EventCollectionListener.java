/*
 * Callback for objects that react when an EventCollection's events change.
 */
package com.elnotra.cvr;

interface EventCollectionListener {
    void onEventsChanged(EventCollection collection);
}
