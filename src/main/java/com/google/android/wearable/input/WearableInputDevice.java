/*
 * Declares four string key constants and static queries for the available button key codes and for
 * per-key button info as a Bundle. The constructor and both methods only throw a RuntimeException,
 * so only the constants hold values usable at run time.
 */
package com.google.android.wearable.input;

public final class WearableInputDevice {

  public static final java.lang.String X_KEY = "x_key";
  public static final java.lang.String X_KEY_ROTATED = "x_key_rotated";
  public static final java.lang.String Y_KEY = "y_key";
  public static final java.lang.String Y_KEY_ROTATED = "y_key_rotated";

  public WearableInputDevice() { throw new RuntimeException("Stub!"); }
  public static final int[] getAvailableButtonKeyCodes(android.content.Context context) { throw new RuntimeException("Stub!"); }
  public static final android.os.Bundle getButtonInfo(android.content.Context context, int keyCode) { throw new RuntimeException("Stub!"); }
}
