/*
 * Builds an Amazon S3 SDK client for an Aruba Cloud endpoint with static credentials. It passes
 * the client to the S3 output base class along with the bucket, folder, file name and an optional
 * expected output size, so that one file can be written.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

public class ArubaCloudS3OutputHandler extends S3OutputHandler {

  public ArubaCloudS3OutputHandler(String arubaCloudEndpoint, String arubaCloudUserId,
      String arubaCloudSecretKey, String bucketName, String bucketFolder, String fileName)
      throws IOException {
    // Delegates with a null output size, which leaves any size handling to initS3OutputHandler.
    this(arubaCloudEndpoint, arubaCloudUserId, arubaCloudSecretKey, bucketName, bucketFolder,
        fileName, null);
  }

  public ArubaCloudS3OutputHandler(String arubaCloudEndpoint, String arubaCloudUserId,
      String arubaCloudSecretKey, String bucketName, String bucketFolder, String fileName,
      Long outputFileSize) throws IOException {
    // Endpoint, user id and secret key must be non-null; each missing one raises
    // IllegalArgumentException before a client is built.
    if (arubaCloudEndpoint == null) {
      throw new IllegalArgumentException("Please specify a non-null Aruba Cloud URL endpoint!");
    }
    if (arubaCloudUserId == null) {
      throw new IllegalArgumentException("Please specify a non-null Aruba Cloud user id!");
    }
    if (arubaCloudSecretKey == null) {
      throw new IllegalArgumentException("Please specify a non-null Aruba Cloud secret key!");
    }
    ClientConfiguration clientConfig = new ClientConfiguration();
    // Uses the SDK's S3Signer in place of the default signer, the same setup as the Aruba input
    // handler.
    clientConfig.setSignerOverride("S3SignerType");
    // The endpoint URL is taken as given, and the signing region is left empty.
    AwsClientBuilder.EndpointConfiguration endpoint = new AwsClientBuilder.EndpointConfiguration(
        arubaCloudEndpoint, "");
    AmazonS3ClientBuilder amazonS3ClientBuilder = AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(endpoint).withCredentials(new AWSStaticCredentialsProvider(
            new BasicAWSCredentials(arubaCloudUserId, arubaCloudSecretKey)))
        .withClientConfiguration(clientConfig);
    initS3OutputHandler(amazonS3ClientBuilder, bucketName, bucketFolder, fileName, outputFileSize);
    s3CloudType = DataHandler.S3_TYPE.ARUBA;
  }


}
