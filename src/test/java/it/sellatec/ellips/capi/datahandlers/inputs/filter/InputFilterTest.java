/*
 * Checks that the Base64 and PEM filters on a StreamInputHandler turn encoded text back into the
 * original bytes.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;

class InputFilterTest {
  /**
   * 300 bytes from a fixed seed, so every run encodes the same data.
   */
  private final byte[] der = new byte[300];

  InputFilterTest() {
    new Random(2).nextBytes(der);
    der[0] = 0x30;
  }

  private byte[] readFiltered(String text, InputFilter filter) throws IOException {
    try (StreamInputHandler handler = new StreamInputHandler(
        new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)))) {
      // The filter is added before the stream is requested, so the returned stream is already
      // decoded.
      handler.addFilter(filter);
      return handler.getInputAsNewStream().readAllBytes();
    }
  }

  @Test
  void base64FilterDecodesTextWithLineBreaks() throws IOException {
    // 64-character lines ending in CRLF, plus a final CRLF, so the filter must skip line breaks.
    String text = Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(der) + "\r\n";
    assertArrayEquals(der, readFiltered(text, new Base64InputFilter()));
  }

  @Test
  void pemFilterDropsArmourAndHeaders() throws IOException {
    // The armour has a label, a "Comment:" header line and a blank line, all of which the filter
    // must drop so that only the base64 body is decoded.
    String text = "-----BEGIN TIMESTAMP RESPONSE-----\nComment: test\n\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
        + "\n-----END TIMESTAMP RESPONSE-----\n";
    assertArrayEquals(der, readFiltered(text, new PEMInputFilter()));
  }
}
