package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding applied to every stream an InputHandler hands out.
 */
public interface InputFilter {

  /**
   * Wraps the stream into its decoded form; a null stream gives null.
   */
  InputStream applayFilter(InputStream in) throws IOException;
}
