package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.http.util.CacheOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads an original stream once, copying its bytes into a cache, and hands out any number of
 * slave streams that each give all the bytes from the first. A slave replays the cache and pulls
 * further bytes from the original when it reaches the end of what is cached.
 */
public class ClonerInputStream extends InputStream {
  private final InputStream original;
  private final CacheOutputStream cache;
  private long copied = 0;
  private boolean ended = false;

  public ClonerInputStream(InputStream original, CacheOutputStream cache) {
    this.original = original;
    this.cache = cache;
  }

  @Override
  public int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  /**
   * Reads from the original and appends what was read to the cache. The original is closed once
   * it ends.
   */
  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    if (ended) {
      return -1;
    }
    int n = original.read(b, off, len);
    if (n < 0) {
      ended = true;
      original.close();
      return -1;
    }
    cache.write(b, off, n);
    copied += n;
    return n;
  }

  /**
   * Copies from the original until more than position bytes are cached or the original ends;
   * returns the number of bytes cached.
   */
  private synchronized long fill(long position) throws IOException {
    byte[] buffer = new byte[8192];
    while (copied <= position && read(buffer, 0, buffer.length) >= 0) {
      // read appends to the cache
    }
    return copied;
  }

  /**
   * A new stream over all the original's bytes, read from cache (CacheOutputStream.getCache() of
   * the cache given to this cloner).
   */
  public InputStream getSlaveInputStream(FileChannel cache) throws IOException {
    return new BufferedInputStream(new InputStream() {
      private long position = 0;

      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
          return 0;
        }
        long available = fill(position) - position;
        if (available <= 0) {
          return -1;
        }
        int n = cache.read(ByteBuffer.wrap(b, off, (int) Math.min(len, available)), position);
        position += n;
        return n;
      }
    });
  }
}
