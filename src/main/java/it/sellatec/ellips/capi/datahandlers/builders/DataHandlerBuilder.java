package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.IOException;
import java.net.URL;

/**
 * Builds data handlers: DataHandlerBuilder.get().setUrl(url).setUrlNetConf(conf).buildInput().
 */
public class DataHandlerBuilder {
  private URL url = null;
  private NetworkConfig urlNetConf = null;

  public static DataHandlerBuilder get() {
    return new DataHandlerBuilder();
  }

  public DataHandlerBuilder setUrl(URL url) {
    this.url = url;
    return this;
  }

  /**
   * Proxy and time-out settings for the URL download; HTTP.defaultConfig when none is set.
   */
  public DataHandlerBuilder setUrlNetConf(NetworkConfig urlNetConf) {
    this.urlNetConf = urlNetConf;
    return this;
  }

  /**
   * An input over the content downloaded from the URL, named after the URL's last path segment.
   */
  public InputHandler buildInput() throws IOException {
    String path = url.getPath();
    return new StreamInputHandler(
        new UrlClient(urlNetConf != null ? urlNetConf : HTTP.defaultConfig).getInputStream(url,
            null), path.substring(path.lastIndexOf('/') + 1));
  }
}
