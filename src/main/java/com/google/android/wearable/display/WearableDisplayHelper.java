/*
 * Declares a helper whose constructor and static obstruction query, which returns a RectF, only
 * throw a RuntimeException when called.
 */
package com.google.android.wearable.display;

public final class WearableDisplayHelper {
  public WearableDisplayHelper() { throw new RuntimeException("Stub!"); }
  public static final android.graphics.RectF getObstruction() { throw new RuntimeException("Stub!"); }
}
