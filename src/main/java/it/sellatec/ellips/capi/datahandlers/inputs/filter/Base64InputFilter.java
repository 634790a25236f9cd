package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.InputStream;
import java.util.Base64;

/**
 * Decodes Base64 text, line breaks included, while it is read.
 */
public class Base64InputFilter implements InputFilter {

  @Override
  public InputStream applayFilter(InputStream in) {
    return in == null ? null : Base64.getMimeDecoder().wrap(in);
  }
}
