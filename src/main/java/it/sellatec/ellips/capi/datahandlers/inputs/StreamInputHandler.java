/*
 * Lets a one-shot InputStream be read many times. The original stream is wrapped in a cloner whose
 * reads are copied into an in-memory cache. Each stream the base class requests is built from that
 * cloner and the cache gathered so far. initStreamInputHandler must run before any stream is
 * requested, or the fields it sets are still null.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

public class StreamInputHandler extends InputHandler {
  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  protected InputStream originalStream = null;
  protected CacheOutputStream clonedStream = null;
  protected ClonerInputStream clonerStream = null;

  protected final void initStreamInputHandler(InputStream is, String originalFileName)
      throws IOException {
    if (is == null) {
      throw new IllegalArgumentException("Please specify a non-null stream!");
    }
    originalStream = is;
    clonedStream = new CacheOutputStream();
    clonerStream = new ClonerInputStream(originalStream, clonedStream);
    initDataHandler(DataHandler.DATA_TYPE.STREAM, originalFileName, null);
  }

  /**
   * For subclasses that supply the stream later through initStreamInputHandler; until then the
   * three stream fields stay null.
   */
  protected StreamInputHandler() {
  }

  public StreamInputHandler(InputStream is, String originalFileName) throws IOException {
    initStreamInputHandler(is, originalFileName);
  }

  public StreamInputHandler(InputStream is) throws IOException {
    this(is, null);
  }

  @Override
  protected InputStream customGetInputAsNewStream() {
    InputStream result = null;
    try {
      result = clonerStream.getSlaveInputStream(clonedStream.getCache());
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
    return result;
  }
}
