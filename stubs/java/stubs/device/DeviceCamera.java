package stubs.device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Stands in for the device's cameras: a back camera (id 0) and a front camera (id 1). */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

  @Implementation
  protected static int getNumberOfCameras() {
    return 2;
  }

  @Implementation
  protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
    cameraInfo.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    cameraInfo.orientation = cameraId == 1 ? 270 : 90;
  }
}
