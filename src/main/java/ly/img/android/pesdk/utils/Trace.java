package ly.img.android.pesdk.utils;

import android.util.Log;

/**
 * Debug output of the SDK.
 */
public class Trace {
  public static void out(String tag, String message) {
    Log.d(tag, message);
  }
}
