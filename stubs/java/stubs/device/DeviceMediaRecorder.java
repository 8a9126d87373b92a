package stubs.device;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands in for the device's MediaRecorder: from start() to stop() it writes its output file, in
 * the container of stubs/native/video_encoder.c, one empty frame every 100 ms stamped with the
 * real time since start, so the file is modified while recording and its duration can be read.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
  private Thread writer;
  private volatile boolean recording;

  @Implementation
  protected void setOutputFile(File file) {
    setOutputFile(file.getPath());
  }

  @Implementation
  @Override
  protected void start() {
    super.start();
    long startNanos = System.nanoTime();
    FileOutputStream out;
    try {
      out = new FileOutputStream(getOutputPath());
      out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("NTVF".getBytes())
          .putInt(getVideoWidth()).putInt(getVideoHeight()).array());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    recording = true;
    writer = new Thread(() -> {
      try (out) {
        boolean last;
        do {
          last = !recording;
          out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
              .putLong((System.nanoTime() - startNanos) / 1000000).putInt(0).array());
          try {
            if (!last) Thread.sleep(100);
          } catch (InterruptedException e) {
          }
        } while (!last);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    writer.start();
  }

  private void finish() {
    recording = false;
    if (writer != null) {
      writer.interrupt();
      try {
        writer.join();
      } catch (InterruptedException e) {
      }
      writer = null;
    }
  }

  @Implementation
  @Override
  protected void stop() {
    super.stop();
    finish();
  }

  @Implementation
  @Override
  protected void reset() {
    finish();
    super.reset();
  }

  @Implementation
  @Override
  protected void release() {
    finish();
    super.release();
  }

  /** Last frame's timestamp minus the first's, in ms; -1 when the file is not in the container. */
  static long duration(FileChannel file) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
    if (file.read(b, 0) < 12 || !new String(b.array(), 0, 4).equals("NTVF")) {
      return -1;
    }
    long pos = 12, first = 0, last = 0;
    while (file.read(b.clear(), pos) == 12) {
      last = b.getLong(0);
      if (pos == 12) first = last;
      pos += 12 + (b.getInt(8) & 0xffffffffL);
    }
    return last - first;
  }
}
