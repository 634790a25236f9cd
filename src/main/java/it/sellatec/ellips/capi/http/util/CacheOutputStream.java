package it.sellatec.ellips.capi.http.util;

import it.sellatec.ellips.util.TmpFileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Append-only cache in a temporary file. The file is removed when the cache is closed (at once on
 * systems that allow removing an open file), and the bytes written stay readable at any position
 * through getCache() while more are appended.
 */
public class CacheOutputStream extends OutputStream {
  private final FileChannel cache;

  public CacheOutputStream() throws IOException {
    cache = FileChannel.open(TmpFileUtils.createTempFile("cache", ".tmp").toPath(),
        StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE);
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
    while (buffer.hasRemaining()) {
      cache.write(buffer);
    }
  }

  /**
   * The cached bytes, for reads by position (FileChannel.read(ByteBuffer, long)).
   */
  public FileChannel getCache() {
    return cache;
  }

  @Override
  public void close() throws IOException {
    cache.close();
  }
}
