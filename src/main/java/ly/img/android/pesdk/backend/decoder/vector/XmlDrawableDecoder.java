/*
 * Decodes XML vector drawables, from an app resource or a URI stream, into sizes, bitmaps and
 * drawable state lists. getDrawable loads the drawable once and caches it, substituting an empty
 * transparent drawable on failure. Size, statefulness, state-list and bitmap rendering all share
 * that one instance under a fair lock. Rendering sets the requested state and bounds on the shared
 * drawable, draws into a new bitmap and, for large outputs, reflectively drops the vector
 * drawable's internal cached bitmap. State lists are parsed lazily from the resource's selector
 * XML and then kept. The remaining helpers reflectively seed the platform's preloaded-drawable
 * cache with drawables that selector items link to.
 */
package ly.img.android.pesdk.backend.decoder.vector;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.decoder.VectorDecoder;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.constant.DrawableState;
import ly.img.android.pesdk.utils.Trace;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Generator XML drawable based on Support libraries
 */
@Keep
@SuppressWarnings("unused")
public class XmlDrawableDecoder extends VectorDecoder {
  /**
   * Saves the DrawableState selector lists
   */
  private DrawableState[] stateList = null;
  /**
   * The drawable cache for getDrawable method. This cache should only be cleared for recycling.
   */
  @Nullable
  private Drawable drawableCache;
  /**
   * A fair lock makes waiting threads take turns in arrival order. It guards the shared drawable,
   * because setState and setBounds mutate it between a caller's steps.
   */
  private Lock lock = new ReentrantLock(true);

  @SuppressWarnings("unused")
  @Keep
  public XmlDrawableDecoder(@NonNull Resources resources, int resId) {
    super(resources, resId);
  }

  @SuppressWarnings("unused")
  @Keep
  public XmlDrawableDecoder(@NonNull Resources resources, @NonNull Uri imageUri) {
    super(resources, imageUri);
  }

  /**
   * Read once when the class loads, from the app's display metrics.
   */
  private static float density = PESDK.getAppResource().getDisplayMetrics().density;
  /**
   * Pixel-count threshold for freeing the vector's internal bitmap after drawing. At density 2 it
   * is 1024*16*4 = 65536 pixels; at density 3 it is 147456.
   */
  private static int maxCacheSize = (int) Math.ceil(1024 * 16 * density * density);

  /**
   * Reflective field handles, looked up on first use and reused for later calls.
   */
  private static Field stateField = null;
  private static Field bitmapCacheField = null;

  /**
   * Clears and recycles the bitmap that VectorDrawableCompat keeps in its internal state, using
   * reflection. Drawables of any other type are left alone. A missing field, an access failure or
   * a wrong cast is only logged.
   */
  protected static void freeUpDrawableCache(Drawable drawable) {
    if (drawable instanceof VectorDrawableCompat) {
      VectorDrawableCompat vector = (VectorDrawableCompat) drawable;
      try {
        if (stateField == null) {
          stateField = vector.getClass().getDeclaredField("mVectorState");
          stateField.setAccessible(true);
        }
        Object vectorState = stateField.get(drawable);
        if (vectorState != null) {
          if (bitmapCacheField == null) {
            bitmapCacheField = vectorState.getClass().getDeclaredField("mCachedBitmap");
            bitmapCacheField.setAccessible(true);
          }
          Bitmap cachedBitmap = (Bitmap) bitmapCacheField.get(vectorState);

          if (cachedBitmap != null) {
            // The field is nulled before recycling, so the drawable cannot reuse a recycled bitmap
            // on its next draw.
            bitmapCacheField.set(vectorState, null);
            cachedBitmap.recycle();
          }
        }
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassCastException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Decodes only the size of the image.
   *
   * @return the size or 0x0 if unsupported
   */
  @Override
  @NotNull
  protected ImageSize decodeSize() {
    // Runs under the lock, so another thread's state change cannot interleave with the size read.
    lock.lock();
    try {
      Drawable drawable = getDrawable();
      if (drawable == null) {
        return ImageSize.ZERO;
      }
      // The enabled state is set first, so a stateful drawable reports the intrinsic size of its
      // enabled variant.
      drawable.setState(new int[]{android.R.attr.state_enabled});
      return new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void recycle() {
    lock.lock();
    try {
      // Only the drawable cache is dropped; the next getDrawable call loads a fresh instance. The
      // parsed state list is kept.
      drawableCache = null;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public boolean isStateful() {
    lock.lock();
    try {
      Drawable drawable = getDrawable();
      return drawable != null && drawable.isStateful();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public @Nullable DrawableState[] getStateList() {
    // Checks without the lock first, then re-checks under the lock, so the selector XML is
    // normally parsed by only one thread.
    DrawableState[] stateList = this.stateList;
    if (stateList == null) {
      lock.lock();
      try {
        stateList = this.stateList;
        if (stateList == null) {
          Drawable drawable = getDrawable();
          // getDrawable never returns null here, because failures yield a placeholder.
          if (drawable.isStateful()) {
            final Resources resources = getResources();
            XmlPullParser parser = resources.getXml(resourceId);
            stateList = parseStatesFromXml(parser);
            this.stateList = stateList;
          } else {
            // An empty array records that the drawable is not stateful, so later calls skip this
            // check.
            this.stateList = stateList = new DrawableState[0];
          }
        }
      } finally {
        lock.unlock();
      }
    }
    return stateList;
  }

  /**
   * Create a Bitmap form a resource / uri
   *
   * @return Bitmap or null on error
   */
  @Override
  @Nullable
  protected Bitmap decodeAsBitmap(int width, int height, @Nullable RectF slice, @Nullable DrawableState drawableState) {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      return null;
    }
    Bitmap bitmap;
    Canvas canvas;
    // With a slice, the bitmap covers only the slice, rounded up, and the canvas is shifted so the
    // slice's corner lands at the origin. The drawable is still laid out at width x height.
    // Example: slice (10, 20)–(110.5, 70) gives a 101x50 bitmap, with the canvas translated by
    // (-10, -20).
    if (slice != null) {
      bitmap = Bitmap.createBitmap((int) Math.ceil(slice.width()), (int) Math.ceil(slice.height()),
          Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);
      canvas.translate(-slice.left, -slice.top);
    } else {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);
    }

    // The bitmap is allocated before locking. Only the state, bounds and draw steps on the shared
    // drawable are serialized.
    lock.lock();
    if (drawableState != null) {
      try {
        drawable.setState(drawableState.getStateList());
      } catch (NullPointerException e) {
        Log.e("PESDK", "Vector drawable xml is not well formed", e); //NON-NLS
      }
    }
    drawable.setBounds(0, 0, width, height);
    drawable.setFilterBitmap(true);
    drawable.draw(canvas);
    // Example: a 300x300 render is 90000 pixels, above the 65536 threshold at density 2, so the
    // internal bitmap is freed to avoid keeping a second full-size copy.
    if (width * height > maxCacheSize) {
      freeUpDrawableCache(drawable);
    }
    lock.unlock();
    // Free the internal canvas bitmap pointer
    canvas.setBitmap(null);

    return bitmap;
  }

  /**
   * Get a drawable form a resource / uri in a thread safe way
   *
   * @return the drawable, or an empty placeholder drawable if it could not be loaded
   */
  @Override
  @Nullable
  @WorkerThread
  public Drawable getDrawable() {
    // The field is read before the lock is taken. A non-null value is returned as is, and loading
    // happens only when it is null.
    Drawable cache = drawableCache;
    lock.lock();
    if (cache == null) {
      switch (sourceType) {
        case URI:
          try {
            // For URIs, the stream is parsed with a namespace-aware pull parser, and the vector is
            // inflated directly from it. Any exception is only printed and leaves cache null.
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            // Try-with-resources closes the stream even if inflation throws.
            try (InputStream inputStream = getInputStream()) {
              parser.setInput(inputStream, null);
              cache = VectorDrawableCompat.createFromXmlInner(this.getResources(), parser, Xml.asAttributeSet(parser));
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (XmlPullParserException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case RESOURCE:
          cache = AppCompatResources.getDrawable(ImageSource.defaultThemeContext, resourceId);
          break;
      }
      if (cache == null) {
        // Fallback that draws nothing and reports itself as transparent. Callers get a drawable
        // instead of null, and it is cached like a real one, so a failed load is not retried until
        // recycle.
        cache = new Drawable() {
          @Override
          public void draw(@NonNull Canvas canvas) {

          }

          @Override
          public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

          }

          @Override
          public void setColorFilter(@Nullable ColorFilter colorFilter) {

          }

          @Override
          public int getOpacity() {
            return PixelFormat.TRANSPARENT;
          }
        };
      }
      drawableCache = cache;
    }
    lock.unlock();
    return cache;
  }

  /**
   * Loads a drawable resource. If loading fails, the drawable links in the XML are
   * registered first and loading is retried, falling back to a "broken file" drawable.
   */
  protected Drawable compatGetDrawable(int resId) {
    Drawable drawable;
    try {
      // On API level 21 only, the selector's linked drawables are registered before the first load
      // attempt.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
        final Resources resources = getResources();
        XmlPullParser parser = resources.getXml(resId);
        tryToFixVectorDrawableResourceLink(parser);
      }

      drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resId);
    } catch (Exception e) {
      final Resources resources = getResources();
      XmlPullParser parser = resources.getXml(resId);
      tryToFixVectorDrawableResourceLink(parser);
      try {
        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext, resId);

      } catch (Resources.NotFoundException ex) {
        ex.printStackTrace();

        drawable = ContextCompat.getDrawable(ImageSource.defaultThemeContext,
            R.drawable.imgly_broken_or_missing_file);
      }
    }
    return drawable;
  }


  /**
   * Registers the drawable of the given resource in the preloaded drawable cache of {@link Resources}.
   */
  @SuppressLint("NewApi")
  private void inflateDrawable(int resId) {
    TypedValue value = new TypedValue();
    getResources().getValue(resId, value, true);

    // Builds the key the same way as the platform's resource cache. Colors use data alone. Other
    // values put assetCookie in the high 32 bits and data in the low 32. Example: cookie 1 and
    // data 5 give 0x100000005.
    final long key = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
        && value.type <= TypedValue.TYPE_LAST_COLOR_INT
        ? value.data // Colors do not include density.
        : (((long) value.assetCookie) << 32) | value.data;

    // The constant state is what gets stored in the preloaded cache, so later loads of this id can
    // start from it.
    Drawable.ConstantState cs = compatGetDrawable(resId).getConstantState();

    try {
      Field sPreloadedDrawables = Resources.class.getDeclaredField("sPreloadedDrawables");

      sPreloadedDrawables.setAccessible(true);
      Object cache = sPreloadedDrawables.get(null);
      // The static field may hold an array of sparse arrays, in which case every element gets the
      // entry, or a single sparse array. Any other value is thrown into the catch and only logged.
      if (cache instanceof LongSparseArray[]) {
        LongSparseArray<Drawable.ConstantState>[] preloadedDrawables = (LongSparseArray<Drawable.ConstantState>[]) cache;

        for (int i = 0; i < preloadedDrawables.length; i++) {
          preloadedDrawables[i].append(key, cs);
        }
      } else if (cache instanceof LongSparseArray) {
        ((LongSparseArray<Drawable.ConstantState>) cache).append(key, cs);
      } else {
        throw new Exception("Unknown type of the field: " + (cache != null ? cache.getClass() : "null"));
      }
    } catch (Exception e) {
      Trace.out("ImageSource", "Unable to intercept VectorDrawable...");
      e.printStackTrace();
    }
  }

  /**
   * Get a list of Drawable States from a selector XML that also containing a states feature
   *
   * @param parser XMLPullParser to the XML with the selector content
   */
  private DrawableState[] parseStatesFromXml(XmlPullParser parser) {

    ArrayList<DrawableState> drawableStateLists = new ArrayList<>();

    if (parser != null) {
      try {
        // Walks the parser events until the end of the document and handles only start tags. The
        // states of each item tag become one DrawableState, in document order.
        int eventType = parser.getEventType();
        String name;
        // tree traversal
        while (eventType != XmlPullParser.END_DOCUMENT) {
          // handle only start tags to get the xml-resource
          switch (eventType) {
            case XmlPullParser.START_TAG:
              // name is the tag name
              name = parser.getName();

              List<Integer> states = new ArrayList<>();

              // handle only items
              if (name.equals("item")) {

                // attribute of the specific tag
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                  final String attributeName = parser.getAttributeName(i);
                  final Integer androidState = DrawableState.androidStates.get(attributeName);

                  if (androidState != null) {

                    // A true attribute adds the state attribute id, and any other value adds its
                    // negation. Example: pressed="true" and enabled="false" give [pressed,
                    // -enabled]. Attributes not listed in androidStates are ignored.
                    boolean value = Boolean.parseBoolean(parser.getAttributeValue(i));
                    if (value) {
                      states.add(androidState);
                    } else {
                      states.add(-androidState);
                    }
                  }
                }
                if (states.size() > 0) {
                  drawableStateLists.add(new DrawableState(states.toArray(new Integer[]{})));
                } else {
                  // An item with no recognized state attributes gets state_empty, marking it as
                  // the default entry.
                  drawableStateLists.add(new DrawableState(new int[]{android.R.attr.state_empty}));
                }
              }

              break;
          }
          eventType = parser.next();
        }
      } catch (XmlPullParserException e) {
        // On a parse or read error, the states collected so far are still returned.
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return drawableStateLists.toArray(new DrawableState[]{});
  }

  /**
   * This tries to change every xml resource link to the resource file to a fixed resource
   */
  private void tryToFixVectorDrawableResourceLink(XmlPullParser parser) {
    if (parser != null) {
      try {
        int eventType = parser.getEventType();
        String name;
        while (eventType != XmlPullParser.END_DOCUMENT) {
          // handle only start tags to get the xml-resource
          switch (eventType) {
            case XmlPullParser.START_TAG:
              // name is the tag name
              name = parser.getName();

              // handle only items
              if (name.equals("item")) {

                // attribute of the specific tag
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                  final String attributeName = parser.getAttributeName(i);
                  if (attributeName.equals("drawable")) {
                    String resName = parser.getAttributeValue(i);
                    // The first character is dropped before the lookup, so "@drawable/foo" is
                    // looked up as "drawable/foo" with no explicit type. If that finds nothing (id
                    // 0), the full string is tried.
                    int resID = PESDK.getAppResource().getIdentifier(resName.substring(1), null, PESDK.getAppContext().getPackageName());
                    if (resID == 0) {
                      resID = PESDK.getAppResource().getIdentifier(resName, null, PESDK.getAppContext().getPackageName());
                    }

                    inflateDrawable(resID);
                  }
                }
              }

              break;
          }
          eventType = parser.next();
        }
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
