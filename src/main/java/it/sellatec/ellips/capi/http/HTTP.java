package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * Network settings used when an operation is given none.
 */
public class HTTP {

  /** Direct connections with the default time-out, until a caller replaces it. */
  public static NetworkConfig defaultConfig = new NetworkConfig();
}
