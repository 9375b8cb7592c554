package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * Entry point of the SDK: the app hands in its context with {@link #initSDK(Context)}, before it uses the SDK.
 */
public class PESDK {
  private static Context appContext;

  public static void initSDK(Context context) {
    appContext = context.getApplicationContext();
    ImageSource.defaultThemeContext = appContext;
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static Resources getAppResource() {
    return appContext.getResources();
  }
}
