/*
 * Turns a PEM text stream into the decoded bytes of its first object, held wholly in memory.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Gives the binary content of the first PEM object (BEGIN/END lines and headers removed).
 */
public class PEMInputFilter implements InputFilter {

  @Override
  public InputStream applayFilter(InputStream in) throws IOException {
    if (in == null) {
      return null;
    }
    try {
      PemObject pem = new PemReader(new InputStreamReader(in, StandardCharsets.US_ASCII))
          .readPemObject();
      // Input with no PEM object, an empty stream for instance, fails here instead of giving an
      // empty stream.
      if (pem == null) {
        throw new IOException("No PEM object found");
      }
      return new ByteArrayInputStream(pem.getContent());
    } finally {
      // The source is closed on success and on failure alike; any later PEM objects are discarded.
      Util.closeQuietly(in);
    }
  }
}
