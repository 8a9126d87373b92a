package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Stands in for the device's renderer where Robolectric's own bitmaps leave no pixels: a part of
 * a bitmap mapped through a matrix (as the screen recording scales each frame) is sampled from the
 * source's pixels, nearest pixel first, into a new bitmap of the mapped size.
 */
@Implements(Bitmap.class)
public class DeviceBitmap extends ShadowLegacyBitmap {

  @Implementation
  protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
    RectF mapped = new RectF(0, 0, width, height);
    if (matrix != null) {
      matrix.mapRect(mapped);
    }
    int mappedWidth = Math.max(1, Math.round(mapped.width()));
    int mappedHeight = Math.max(1, Math.round(mapped.height()));
    int[] pixels = new int[width * height];
    source.getPixels(pixels, 0, width, x, y, width, height);
    int[] sampled = new int[mappedWidth * mappedHeight];
    for (int row = 0; row < mappedHeight; row++) {
      for (int column = 0; column < mappedWidth; column++) {
        sampled[row * mappedWidth + column] = pixels[(row * height / mappedHeight) * width + column * width / mappedWidth];
      }
    }
    return Bitmap.createBitmap(sampled, mappedWidth, mappedHeight, Bitmap.Config.ARGB_8888);
  }
}
