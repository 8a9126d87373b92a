package stubs.device;

import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stands in for the device's media metadata reader: the duration of a file given by descriptor is
 * read from the recording container that DeviceMediaRecorder writes.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
  private FileDescriptor fd;

  @Implementation
  @Override
  protected void setDataSource(FileDescriptor fd, long offset, long length) {
    this.fd = fd;
    super.setDataSource(fd, offset, length);
  }

  @Implementation
  @Override
  protected String extractMetadata(int keyCode) {
    if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION && fd != null) {
      try {
        // Positional reads leave the descriptor's offset alone; the stream is not closed, as
        // closing it would close the caller's descriptor.
        long duration = DeviceMediaRecorder.duration(new FileInputStream(fd).getChannel());
        if (duration >= 0) return Long.toString(duration);
      } catch (IOException e) {
      }
    }
    return super.extractMetadata(keyCode);
  }
}
