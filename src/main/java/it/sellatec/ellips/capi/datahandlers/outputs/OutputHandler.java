package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for outputs: the bytes written to getOutputStream() are stored when close() returns.
 */
public abstract class OutputHandler extends DataHandler implements Closeable {

  public abstract OutputStream getOutputStream() throws IOException;
}
