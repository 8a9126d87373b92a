package stubs.device;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/** Stands in for the device's storage: the free space of a path is that of the host's disk. */
@Implements(StatFs.class)
public class DeviceStatFs extends ShadowStatFs {
  private File path;

  @Implementation
  @Override
  protected void __constructor__(String path) {
    super.__constructor__(path);
    this.path = new File(path);
  }

  @Implementation
  @Override
  protected long getBlockSizeLong() {
    return BLOCK_SIZE;
  }

  @Implementation
  @Override
  protected long getAvailableBlocksLong() {
    return path.getUsableSpace() / BLOCK_SIZE;
  }
}
