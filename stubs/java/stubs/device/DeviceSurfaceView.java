package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's window compositor: Robolectric's SurfaceView never makes a surface, so
 * this shadow tells the holder's callbacks that the surface is created while the view is attached,
 * laid out and visible (on the draw pass, as Android does), and destroyed when it is hidden or
 * detached.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
  @RealObject private SurfaceView realSurfaceView;
  private boolean surfaceCreated = false;

  @Override
  @Implementation
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    realSurfaceView.getViewTreeObserver().addOnPreDrawListener(() -> {
      updateSurface(realSurfaceView.getVisibility() == View.VISIBLE && realSurfaceView.isAttachedToWindow());
      return true;
    });
  }

  @Implementation
  protected void onDetachedFromWindow() {
    reflector(SurfaceViewReflector.class, realSurfaceView).onDetachedFromWindow();
    updateSurface(false);
  }

  @Implementation
  protected void setVisibility(int visibility) {
    reflector(SurfaceViewReflector.class, realSurfaceView).setVisibility(visibility);
    updateSurface(visibility == View.VISIBLE && realSurfaceView.isAttachedToWindow());
  }

  private void updateSurface(boolean shouldExist) {
    if (shouldExist == surfaceCreated) {
      return;
    }
    surfaceCreated = shouldExist;
    FakeSurfaceHolder holder = getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
      if (shouldExist) {
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, PixelFormat.OPAQUE, realSurfaceView.getWidth(), realSurfaceView.getHeight());
      } else {
        callback.surfaceDestroyed(holder);
      }
    }
  }

  @ForType(SurfaceView.class)
  interface SurfaceViewReflector {
    @Direct
    void setVisibility(int visibility);

    @Direct
    void onDetachedFromWindow();
  }
}
