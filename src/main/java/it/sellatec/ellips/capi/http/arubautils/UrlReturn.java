package it.sellatec.ellips.capi.http.arubautils;

/**
 * Result of a download: status "OK" with the data, or the reason of the failure.
 */
public class UrlReturn {
  private final String status;
  private final byte[] data;

  public UrlReturn(String status, byte[] data) {
    this.status = status;
    this.data = data;
  }

  public String getStatus() {
    return status;
  }

  public byte[] getData() {
    return data;
  }
}
