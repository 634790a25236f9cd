package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.core.Util;

import java.io.IOException;

/**
 * Input handler over one object of an S3 bucket. The object is downloaded once and served as a
 * stream input.
 */
public class S3InputHandler extends StreamInputHandler {
  private AmazonS3 s3 = null;

  /**
   * Builds the client, then opens the object folder/fileName. Store errors end as IOException with
   * the store's message.
   */
  protected void initS3InputHandler(AmazonS3ClientBuilder builder, String bucketName,
      String bucketFolder, String fileName) throws IOException {
    String key = s3ObjectKey(bucketName, bucketFolder, fileName);
    try {
      s3 = builder.build();
      initStreamInputHandler(s3.getObject(bucketName, key).getObjectContent(), fileName);
    } catch (SdkClientException e) {
      if (s3 != null) {
        s3.shutdown();
      }
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void close() {
    super.close();
    Util.closeQuietly(originalStream);
    if (s3 != null) {
      s3.shutdown();
    }
  }
}
