/*
 * Runs the Aruba Cloud S3 input and output handlers against a real S3 endpoint: an S3Proxy server
 * on a free local port backed by an in-memory jclouds store with one bucket and fixed credentials.
 * The store is started once for the class and stopped after all tests. One test writes an object
 * with and without a declared size and reads each back several times. The other checks store error
 * codes, failing writes and missing settings.
 */
package it.sellatec.ellips.capi.datahandlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.datahandlers.inputs.ArubaCloudS3InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ArubaCloudS3OutputHandler;

import java.io.IOException;
import java.net.URI;
import java.util.Random;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ArubaCloudS3HandlersTest {
  private static final String USER = "user";
  private static final String SECRET = "secret";
  private static final String BUCKET = "documents";
  /**
   * 200,000 bytes, large enough that reads and writes pass through the handlers' streams in
   * several chunks.
   */
  private static final byte[] CONTENT = new byte[200_000];
  private static S3Proxy store;
  private static String endpoint;

  @BeforeAll
  static void startStore() throws Exception {
    // A fixed seed makes the content identical on every run.
    new Random(1).nextBytes(CONTENT);
    BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials(USER, SECRET)
        .build(BlobStoreContext.class);
    // The bucket must exist before any handler uses it, since the handlers only read and write
    // objects.
    context.getBlobStore().createContainerInLocation(null, BUCKET);
    // Port 0 lets the system choose a free port, so the endpoint can only be built after start
    // from getPort.
    store = S3Proxy.builder().blobStore(context.getBlobStore())
        .endpoint(URI.create("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, USER, SECRET).build();
    store.start();
    endpoint = "http://127.0.0.1:" + store.getPort();
  }

  @AfterAll
  static void stopStore() throws Exception {
    store.stop();
  }

  @Test
  void documentsWrittenWithAndWithoutSizeAreReadBackManyTimes() throws IOException {
    // Written with the prefix "signed/" but read back below with "signed", so the test passes only
    // if both handlers build the same object key from the two forms.
    try (ArubaCloudS3OutputHandler output =
        new ArubaCloudS3OutputHandler(endpoint, USER, SECRET, BUCKET, "signed/", "a.pdf")) {
      output.getOutputStream().write(CONTENT);
    }
    // The declared size, given as a long, exercises the second upload path; the prefix is null.
    try (ArubaCloudS3OutputHandler output = new ArubaCloudS3OutputHandler(endpoint, USER, SECRET,
        BUCKET, null, "b.pdf", (long) CONTENT.length)) {
      output.getOutputStream().write(CONTENT);
    }
    for (String[] object : new String[][] {{"signed", "a.pdf"}, {null, "b.pdf"}}) {
      try (ArubaCloudS3InputHandler input =
          new ArubaCloudS3InputHandler(endpoint, USER, SECRET, BUCKET, object[0], object[1])) {
        // getName must return the file name alone, without the prefix.
        assertEquals(object[1], input.getName());
        // Three full reads from one handler check that each call gives a fresh stream starting at
        // byte zero.
        for (int i = 0; i < 3; i++) {
          assertArrayEquals(CONTENT, input.getInputAsNewStream().readAllBytes());
        }
      }
    }
  }

  @Test
  void storeErrorsAndMissingSettingsAreReported() {
    // The store's error code must appear in the IOException message.
    assertStoreError("NoSuchKey",
        () -> new ArubaCloudS3InputHandler(endpoint, USER, SECRET, BUCKET, null, "missing.pdf"));
    // A wrong secret fails authentication with SignatureDoesNotMatch.
    assertStoreError("SignatureDoesNotMatch",
        () -> new ArubaCloudS3InputHandler(endpoint, USER, "wrong", BUCKET, null, "a.pdf"));
    // Both upload paths, with and without size, must turn a wrong secret into an IOException,
    // raised either by the write or by the close in try-with-resources.
    for (Long size : new Long[] {null, (long) CONTENT.length}) {
      assertThrows(IOException.class, () -> {
        try (ArubaCloudS3OutputHandler output = new ArubaCloudS3OutputHandler(endpoint, USER,
            "wrong", BUCKET, null, "c.pdf", size)) {
          output.getOutputStream().write(CONTENT);
        }
      });
    }
    // Each row has a null endpoint, user or secret together with the exact message expected; both
    // handler types must throw IllegalArgumentException with that message.
    String[][] settings = {
        {null, USER, SECRET, "Please specify a non-null Aruba Cloud URL endpoint!"},
        {endpoint, null, SECRET, "Please specify a non-null Aruba Cloud user id!"},
        {endpoint, USER, null, "Please specify a non-null Aruba Cloud secret key!"}};
    for (String[] s : settings) {
      assertEquals(s[3], assertThrows(IllegalArgumentException.class,
          () -> new ArubaCloudS3InputHandler(s[0], s[1], s[2], BUCKET, null, "a.pdf"))
          .getMessage());
      assertEquals(s[3], assertThrows(IllegalArgumentException.class,
          () -> new ArubaCloudS3OutputHandler(s[0], s[1], s[2], BUCKET, null, "a.pdf"))
          .getMessage());
    }
  }

  private static void assertStoreError(String errorCode, Executable job) {
    String message = assertThrows(IOException.class, job).getMessage();
    assertTrue(message.contains(errorCode), message);
  }
}
