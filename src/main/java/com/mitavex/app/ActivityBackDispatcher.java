/*
 * Wraps Activity.getOnBackInvokedDispatcher so MainActivity can register its back callback.
 */
package com.mitavex.app;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

public final class ActivityBackDispatcher {
  public static OnBackInvokedDispatcher dispatcherOf(Activity a) {
    return a.getOnBackInvokedDispatcher();
  }
}
