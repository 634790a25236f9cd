package it.sellatec.ellips.capi.datahandlers;

/**
 * Base of every input and output handler: it records the kind of data handled and its name.
 */
public abstract class DataHandler {

  public enum DATA_TYPE {
    STREAM, S3
  }

  public enum S3_TYPE {
    ARUBA
  }

  /** Set by the S3 subclasses after their init; null for other handlers. */
  protected DataHandler.S3_TYPE s3CloudType = null;
  /** Size of the data when known in advance, else null. */
  protected Long size = null;
  private DATA_TYPE dataType = null;
  private String name = null;

  protected void initDataHandler(DATA_TYPE type, String name, Long size) {
    this.dataType = type;
    this.name = name;
    this.size = size;
  }

  /**
   * The plain file name of the data, or null when none was given.
   */
  public String getName() {
    return name;
  }

  /**
   * Key of an object in an S3 bucket: the folder without trailing "/", then "/" and the file name,
   * or the file name alone when there is no folder.
   */
  protected static String s3ObjectKey(String bucketName, String bucketFolder, String fileName) {
    if (bucketName == null) {
      throw new IllegalArgumentException("Please specify a non-null bucket name!");
    }
    if (fileName == null) {
      throw new IllegalArgumentException("Please specify a non-null file name!");
    }
    String folder = bucketFolder == null ? "" : bucketFolder.replaceAll("/+$", "");
    return folder.isEmpty() ? fileName : folder + "/" + fileName;
  }
}
