/*
 * Loads the two native libraries once, when the class is first used, and exposes native calls for
 * reading a video's duration and encoding frames into a video file.
 */
package com.norvotia.recorders.android.web;

public class NorvoTiaInternal {
  static {
    try {
      System.loadLibrary("VideoEncoder");
      System.loadLibrary("NorvoTiaNative");
    } catch (UnsatisfiedLinkError e) {
      // An exception thrown from a static initializer reaches callers as
      // ExceptionInInitializerError, so every first use of this class fails.
      throw new RuntimeException("Unable to load native libraries - please contact NorvoTia", e);
    }
  };

  public native long getVideoDuration(String path);
  public native void videoEncodeSetup(String path, int width, int height, boolean isFrontCamera);
  public native void videoEncodeImage(byte[] data, long timeStampMillis);
  public native void videoEncodeCatchUp();
  public native void videoEncodeFinish();
}
