/*
 * Base for data sources that can be read more than once. Each getInputAsNewStream call asks the
 * subclass for a fresh stream and wraps it in every registered filter in order. It can also record
 * the stream so that close() shuts it. After close(), the handler refuses to hand out streams.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.InputFilter;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class InputHandler extends DataHandler implements Closeable {
  protected List<InputStream> trackedStreams = new ArrayList<>();
  protected List<InputFilter> filters = new ArrayList<>();
  protected boolean closed = false;
  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  public InputStream getInputAsNewStream() throws IOException {
    return getInputAsNewStream(true);
  }

  /**
   * A null from the subclass is only logged: it still passes through the filters and can be
   * tracked, so callers must check the result.
   */
  public InputStream getInputAsNewStream(boolean track) throws IOException {
    if (!closed) {
      InputStream result = customGetInputAsNewStream();
      if (result == null) {
        logger.error("customGetInputAsNewStream returns null!");
      }
      if (filters != null) {
        // Filters wrap in insertion order, so the last filter added is the outermost layer the
        // caller reads.
        for (InputFilter filter : filters) {
          result = filter.applayFilter(result);
        }
      }
      // With track false the caller owns the stream, because close() will not reach it.
      if (track) {
        trackedStreams.add(result);
      }
      if (result == null) {
        logger.error("getInputAsNewStream returns null!");
      }
      return result;
    }
    throw new IOException("Handler is closed");
  }

  protected abstract InputStream customGetInputAsNewStream();

  @Override
  public void close() {
    // Streams are closed quietly and the list is kept, so a second close() repeats those quiet
    // closes.
    for (InputStream stream : trackedStreams) {
      Util.closeQuietly(stream);
    }
    closed = true;
  }

  /**
   * A filter affects only streams obtained after it is added.
   */
  public void addFilter(InputFilter filter) {
    filters.add(filter);
  }

  public void resetFilter() {
    filters.clear();
  }
}
