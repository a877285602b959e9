/*
 * Notified when an image load finishes without its own callback.
 */
package com.elnotra.cvr;

public interface ImageLoadCallback {
  void onLoadFinished();
}
