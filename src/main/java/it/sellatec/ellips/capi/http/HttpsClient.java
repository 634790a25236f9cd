package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

/**
 * Client for remote http and https resources, such as the XML signature references outside the
 * document.
 */
public class HttpsClient extends UrlClient {

  public HttpsClient(NetworkConfig conf) {
    super(conf);
  }
}
