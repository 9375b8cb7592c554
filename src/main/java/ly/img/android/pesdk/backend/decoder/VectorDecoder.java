package ly.img.android.pesdk.backend.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.constant.DrawableState;

/**
 * Decoder of a vector image, given by a resource id or by a Uri.
 */
public abstract class VectorDecoder {
  public enum SOURCE_TYPE {
    URI,
    RESOURCE
  }

  private final Resources resources;
  protected final int resourceId;
  @Nullable
  protected final Uri uri;
  protected final SOURCE_TYPE sourceType;

  public VectorDecoder(@NonNull Resources resources, int resId) {
    this.resources = resources;
    this.resourceId = resId;
    this.uri = null;
    this.sourceType = SOURCE_TYPE.RESOURCE;
  }

  public VectorDecoder(@NonNull Resources resources, @NonNull Uri uri) {
    this.resources = resources;
    this.resourceId = 0;
    this.uri = uri;
    this.sourceType = SOURCE_TYPE.URI;
  }

  public Resources getResources() {
    return resources;
  }

  /**
   * Opens the Uri of the image through the content resolver.
   */
  protected InputStream getInputStream() throws FileNotFoundException {
    return PESDK.getAppContext().getContentResolver().openInputStream(uri);
  }

  /**
   * @return the size of the image, 0x0 if unsupported
   */
  @NonNull
  public ImageSize getSize() {
    return decodeSize();
  }

  /**
   * Draws the image in the given state at the given size, or the slice of it, into a new bitmap.
   *
   * @return the bitmap, null on error
   */
  @Nullable
  public Bitmap getBitmap(int width, int height, @Nullable RectF slice, @Nullable DrawableState drawableState) {
    return decodeAsBitmap(width, height, slice, drawableState);
  }

  @NonNull
  protected abstract ImageSize decodeSize();

  @Nullable
  protected abstract Bitmap decodeAsBitmap(int width, int height, @Nullable RectF slice, @Nullable DrawableState drawableState);

  public abstract void recycle();

  public abstract boolean isStateful();

  @Nullable
  public abstract DrawableState[] getStateList();

  @Nullable
  public abstract Drawable getDrawable();
}
