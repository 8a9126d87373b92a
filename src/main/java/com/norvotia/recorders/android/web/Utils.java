/*
 * Groups independent static helpers: a rebasable millisecond clock, video duration lookup with a
 * fallback, camera, network and free-storage checks, Gson to org.json conversion, and question
 * order generation. The clock pair is the only shared state: setTimeOffset stores an offset that
 * getTime subtracts from device uptime. Both storage methods return megabytes, the unit of
 * MIN_REQUIRED_SPACE.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Utils offers some utility functions.
 */
public class Utils {

  public static final boolean DEV_MODE = false;

  /**
   * The Enum LogLevel - levels of Log.
   */
  @SuppressWarnings("JavaDoc")
  public enum LogLevel {

    INFO, DEBUG, ERROR
  }

  /**
   * The default locale.
   */
  public static Locale LOCALE = Locale.US;

  /**
   * Threshold in megabytes, the same 1048576-byte unit returned by both
   * getFreeInternalStorageSpace methods.
   */
  public static final float MIN_REQUIRED_SPACE = 250; // MB

  /**
   * A custom logging method; messages are currently discarded.
   *
   * @param level
   *          the level
   * @param message
   *          the message
   */
  public static void log(LogLevel level, String message) {
    log(level, message, null);
  }

  public static void log(LogLevel level, String message, Throwable throwable) {
  }

  /**
   * getTime subtracts this from uptime, so setting it to the uptime at some moment makes getTime
   * count from zero there.
   */
  private static long timeOffset = 0;

  public static long getTime() {
    // Uptime stops during deep sleep, so that time is not counted; for example, uptime 8200 with
    // offset 5000 gives 3200.
    return SystemClock.uptimeMillis() - timeOffset;
  }

  public static void setTimeOffset(long timeOffset) {
    Utils.timeOffset = timeOffset;
  }

  public static long getVideoDuration(File videoFile) {
    try {
      FileInputStream fis = new FileInputStream(videoFile);
      FileDescriptor fd = fis.getFD();

      long duration = -1;
      // try to read with MediaMetadataRetriver
      // fallback: use MediaPlayer
      try {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(fd);
        String durationString = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        // A missing duration key yields null, which parseLong rejects, so the empty catch leaves
        // duration at -1 and the MediaPlayer path runs.
        duration = Long.parseLong(durationString);
      } catch (Exception exception) {
      }

      // Zero as well as the -1 left by a failed read sends the lookup to MediaPlayer, whose
      // getDuration also reports milliseconds.
      if (duration <= 0) {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(fd);
        fis.close();
        try {
          mp.prepare();
          duration = mp.getDuration();
        } finally {
          mp.release();
        }
      }
      fis.close();
      return duration;
    } catch (IOException ioException) {
      throw new RuntimeException("Unable to open target video file for retrieving duration.",
          ioException);
    }
  }


  public static boolean hasFrontCamera() {
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    // One CameraInfo is reused for every index and the loop stops at the first front-facing
    // camera; with no cameras it never runs, so the result is false.
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        return true;
      }
    }
    return false;
  }


  public static String getRadioGroupCheckedButtonText(RadioGroup radioGroup) {
    // With no button checked the id is -1, findViewById returns null and this throws
    // NullPointerException, so call it only after a selection.
    return ((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())).getText()
        .toString();
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // No active network gives null, which counts as unavailable instead of throwing.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  public static boolean isWifiConnected(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    return mWifi.isConnected();
  }


  public static float getFreeInternalStorageSpace(Context context) {
    StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
    float availableSpace;
    // Before API 18 only the int-returning StatFs methods exist; both factors are widened to float
    // before multiplying, so the product cannot overflow int.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      availableSpace = ((float) stat.getAvailableBlocks() * (float) stat.getBlockSize());
    } else {
      availableSpace = ((float) stat.getAvailableBlocksLong() * (float) stat.getBlockSizeLong());
    }
    // 1048576 bytes is one megabyte; for example, 1000 free blocks of 4096 bytes give 4096000 /
    // 1048576 ≈ 3.9 MB.
    return availableSpace / 1048576;
  }

  public static float getFreeInternalStorageSpace() {
    // Measures the system data partition rather than the app files directory used by the Context
    // overload.
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    float availableSpace;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      availableSpace = ((float) stat.getAvailableBlocks() * (float) stat.getBlockSize());
    } else {
      availableSpace = ((float) stat.getAvailableBlocksLong() * (float) stat.getBlockSizeLong());
    }
    return availableSpace / 1048576;
  }

  public static String jsonToPrettyString(JsonObject jsonObject) throws JSONException {
    // The text passes through org.json because toString(4) gives indented output, four spaces per
    // nesting level.
    return new JSONObject(jsonObject.toString()).toString(4);
  }

  public static JsonElement stringToJsonElement(String jsonString) {
    return new JsonParser().parse(jsonString);
  }


  /**
   * Shuffles the whole array in place (Fisher-Yates) and returns it.
   */
  public static int[] fisherYatesShuffle(int[] l) {
    int n = l.length;
    Random rnd = new Random();
    for (int i = 0; i < n; i++) {
      // nextDouble lies in [0,1), so the index stays within i..n-1; for example, n=4, i=1 and a
      // draw of 0.6 give 1 + (int) 1.8 = 2.
      int change = i + (int) (rnd.nextDouble() * (n - i)); // between i and n-1
      int tmp = l[change];
      l[change] = l[i];
      l[i] = tmp;
    }
    return l;
  }


  public static int[] generateIntArrayRandomization(int questionsNumber, String randomization) {
    int[] randomizationArray = new int[questionsNumber];
    for (int i = 0; i < questionsNumber; i++) {
      randomizationArray[i] = i;
    }
    // Any other value, null included, leaves the identity order 0..n-1.
    if ("all".equals(randomization)) {
      Utils.fisherYatesShuffle(randomizationArray);
    } else if ("allbutlast".equals(randomization)) {
      // A separate 0..n-2 array is shuffled and copied over the first n-1 slots, so the last
      // question stays fixed; for example, n=4 can give [2,0,1,3].
      int[] tempRandomizationArray = new int[questionsNumber - 1];
      for (int i = 0; i < questionsNumber - 1; i++) {
        tempRandomizationArray[i] = i;
      }
      System.arraycopy(Utils.fisherYatesShuffle(tempRandomizationArray), 0, randomizationArray, 0,
                       questionsNumber - 1);

    }
    return randomizationArray;
  }

}
