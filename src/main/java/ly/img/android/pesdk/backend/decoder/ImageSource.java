package ly.img.android.pesdk.backend.decoder;

import android.content.Context;

/**
 * Image sources of the SDK.
 */
public class ImageSource {
  /**
   * The context drawables are loaded with, set by {@link ly.img.android.PESDK#initSDK(Context)}.
   */
  public static Context defaultThemeContext;
}
