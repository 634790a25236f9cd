package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Output handler for one object of an S3 bucket. The bytes written are streamed to the store while
 * they are written; the object is complete when the stream or the handler is closed.
 */
public class S3OutputHandler extends OutputHandler {
  private AmazonS3 s3 = null;
  private String bucketName = null;
  private String key = null;
  private UploadStream output = null;

  /**
   * outputFileSize is the object's length when known in advance, else null.
   */
  protected void initS3OutputHandler(AmazonS3ClientBuilder builder, String bucketName,
      String bucketFolder, String fileName, Long outputFileSize) throws IOException {
    this.key = s3ObjectKey(bucketName, bucketFolder, fileName);
    this.bucketName = bucketName;
    try {
      s3 = builder.build();
    } catch (SdkClientException e) {
      throw new IOException(e.getMessage(), e);
    }
    initDataHandler(DataHandler.DATA_TYPE.S3, fileName, outputFileSize);
  }

  @Override
  public synchronized OutputStream getOutputStream() throws IOException {
    if (output == null) {
      output = new UploadStream();
    }
    return output;
  }

  /**
   * Completes the upload, if a stream was requested, and releases the client.
   */
  @Override
  public void close() throws IOException {
    try {
      if (output != null) {
        output.close();
      }
    } finally {
      s3.shutdown();
    }
  }

  /**
   * Pipe whose reading end is sent to the store by a thread of its own.
   */
  private class UploadStream extends PipedOutputStream {
    private final Thread uploader;
    private volatile RuntimeException failure = null;
    private boolean finished = false;

    UploadStream() throws IOException {
      PipedInputStream in = new PipedInputStream(this, 64 * 1024);
      ObjectMetadata metadata = new ObjectMetadata();
      if (size != null) {
        metadata.setContentLength(size);
      }
      uploader = new Thread(() -> {
        try {
          s3.putObject(new PutObjectRequest(bucketName, key, in, metadata));
        } catch (RuntimeException e) {
          failure = e;
        } finally {
          Util.closeQuietly(in);
        }
      }, "S3 upload " + key);
      uploader.start();
    }

    @Override
    public void write(int b) throws IOException {
      try {
        super.write(b);
      } catch (IOException e) {
        throw storeFailure(e);
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      try {
        super.write(b, off, len);
      } catch (IOException e) {
        throw storeFailure(e);
      }
    }

    @Override
    public void close() throws IOException {
      if (!finished) {
        finished = true;
        super.close();
        try {
          uploader.join();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted while waiting for the S3 upload");
        }
        if (failure != null) {
          throw storeFailure(null);
        }
      }
    }

    /**
     * The store's error, if any, takes the place of the pipe's: the upload thread records it
     * before it closes the reading end.
     */
    private IOException storeFailure(IOException pipeError) {
      return failure != null ? new IOException(failure.getMessage(), failure) : pipeError;
    }
  }
}
