/*
 * Checks that every stream from getInputAsNewStream replays the whole of a single-use source
 * stream, even when two streams are read interleaved and when one is opened after the source has
 * ended.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StreamInputHandlerTest {

  @Test
  void everyNewStreamGivesAllTheBytesOfTheOriginalReadOnce() throws IOException {
    byte[] content = new byte[100_000];
    new Random(1).nextBytes(content);
    try (StreamInputHandler handler =
        new StreamInputHandler(new ByteArrayInputStream(content), "a.pdf")) {
      InputStream first = handler.getInputAsNewStream();
      // Both streams are taken before any reading, so the second must rely on bytes the first
      // pulls from the source.
      InputStream second = handler.getInputAsNewStream();
      // Interleaved: the second stream starts while the first is still reading the original.
      ByteArrayOutputStream firstRead = new ByteArrayOutputStream();
      ByteArrayOutputStream secondRead = new ByteArrayOutputStream();
      byte[] buffer = new byte[1000];
      int n;
      // The first stream reads up to 700 bytes per round and the second one byte per round: about
      // 143 rounds for 100,000 bytes, so the second has about 143 bytes when the loop ends and
      // readAllBytes fetches the rest.
      while ((n = first.read(buffer, 0, 700)) > 0) {
        firstRead.write(buffer, 0, n);
        if ((n = second.read()) >= 0) {
          secondRead.write(n);
        }
      }
      secondRead.write(second.readAllBytes());
      assertArrayEquals(content, firstRead.toByteArray());
      assertArrayEquals(content, secondRead.toByteArray());
      // A stream asked for after the original has ended replays the cache alone.
      assertArrayEquals(content, handler.getInputAsNewStream().readAllBytes());
    }
  }
}
