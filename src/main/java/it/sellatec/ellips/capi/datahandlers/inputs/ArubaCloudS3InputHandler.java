/*
 * Builds an Amazon S3 SDK client aimed at an Aruba Cloud endpoint with static credentials, then
 * hands it to the S3 input base class to read one file from a bucket folder.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;

public class ArubaCloudS3InputHandler extends S3InputHandler {

  public ArubaCloudS3InputHandler(String arubaCloudEndpoint, String arubaCloudUserId,
      String arubaCloudSecretKey, String bucketName, String bucketFolder, String fileName)
      throws IOException {
    // The three connection values are checked first, so a missing one raises
    // IllegalArgumentException before any client is built; bucket, folder and file name are left
    // to initS3InputHandler.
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
    // Selects the SDK's S3Signer for request signing in place of the client's default signer.
    clientConfig.setSignerOverride("S3SignerType");
    // The endpoint URL is used as given, and the signing region is left empty.
    AwsClientBuilder.EndpointConfiguration endpoint = new AwsClientBuilder.EndpointConfiguration(
        arubaCloudEndpoint, "");
    AmazonS3ClientBuilder amazonS3ClientBuilder = AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(endpoint).withCredentials(new AWSStaticCredentialsProvider(
            new BasicAWSCredentials(arubaCloudUserId, arubaCloudSecretKey)))
        .withClientConfiguration(clientConfig);
    initS3InputHandler(amazonS3ClientBuilder, bucketName, bucketFolder, fileName);
    s3CloudType = DataHandler.S3_TYPE.ARUBA;
  }

}
