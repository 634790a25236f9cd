package it.sellatec.ellips.capi.http.arubautils;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;

/**
 * Downloads over http(s) and ldap with the proxy and time-out settings of a NetworkConfig.
 */
public class UrlClient {
  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  private static final String DEFAULT_LDAP_ATTRIBUTE = "certificateRevocationList;binary";
  protected final NetworkConfig conf;

  public UrlClient(NetworkConfig conf) {
    this.conf = conf;
  }

  /**
   * GET of url with the given request headers (may be null). An HTTP error status ends as
   * IOException.
   */
  public InputStream getInputStream(URL url, Map<String, String> headers) throws IOException {
    URLConnection connection = conf.openConnection(url);
    if (headers != null) {
      headers.forEach(connection::setRequestProperty);
    }
    return connection.getInputStream();
  }

  /**
   * Reads one binary attribute of the entry named by an ldap URL
   * (ldap://host[:port]/dn[?attribute...]; the default attribute is the CRL). user and password
   * bind to the server when given. Returns status "OK" with the value, or the reason of the
   * failure and no data.
   */
  public UrlReturn downloadUrl(String url, String user, String password) {
    try {
      String rest = url.substring(url.indexOf("://") + 3);
      int slash = rest.indexOf('/');
      String[] parts = (slash < 0 ? "" : rest.substring(slash + 1)).split("\\?", -1);
      String attribute = parts.length > 1 && !parts[1].isEmpty()
          ? URLDecoder.decode(parts[1].split(",")[0], StandardCharsets.UTF_8)
          : DEFAULT_LDAP_ATTRIBUTE;
      Hashtable<String, String> env = conf.ldapEnvironment(slash < 0 ? rest : rest.substring(0,
          slash));
      env.put("java.naming.ldap.attributes.binary", attribute);
      if (user != null) {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
      }
      DirContext context = new InitialDirContext(env);
      try {
        // The one attribute asked for, under whatever name the server gives it.
        NamingEnumeration<? extends Attribute> found = context.getAttributes(
            new LdapName(URLDecoder.decode(parts[0], StandardCharsets.UTF_8)),
            new String[] {attribute}).getAll();
        Attribute value = found.hasMore() ? found.next() : null;
        if (value == null || value.size() == 0) {
          return new UrlReturn("Attribute " + attribute + " not found", null);
        }
        return new UrlReturn("OK", (byte[]) value.get());
      } finally {
        context.close();
      }
    } catch (NamingException | RuntimeException e) {
      logger.error("Download of " + url + " failed: " + e.getMessage());
      return new UrlReturn(String.valueOf(e.getMessage()), null);
    }
  }
}
