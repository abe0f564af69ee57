/*
 * Declares static rotary-input queries: an axis value and a source check on a MotionEvent, and a
 * scaled scroll factor for a Context. The constructor and every method only throw a
 * RuntimeException, so any call fails at run time.
 */
package com.google.android.wearable.input;

public class RotaryEncoderHelper {
  public RotaryEncoderHelper() { throw new RuntimeException("Stub!"); }
  public static float getRotaryAxisValue(android.view.MotionEvent event) { throw new RuntimeException("Stub!"); }
  public static boolean isFromRotaryEncoder(android.view.MotionEvent event) { throw new RuntimeException("Stub!"); }
  public static float getScaledScrollFactor(android.content.Context context) { throw new RuntimeException("Stub!"); }
}
