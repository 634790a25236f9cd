/*
 * Turns string settings into routed connections: openConnection asks proxyFor for the route, then
 * applies the time-out and proxy credentials, while ldapEnvironment gives UrlClient.downloadUrl
 * the JNDI settings for a directory lookup. proxyFor tries, in order, the no-proxy list, the JVM's
 * proxy selector when discovery is on, and the configured HTTP proxy. Fields are read anew on each
 * call, so setters affect only connections opened afterwards; nothing is synchronized.
 */
package it.sellatec.ellips.capi.http.arubautils;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;

import org.slf4j.Logger;

/**
 * Proxy and time-out settings of outbound connections. An HTTP proxy is used when its host is set
 * and its type is not "direct"; an LDAP proxy is an LDAP server that answers in place of the one
 * named in the URL. Ports and the time-out (milliseconds) are strings; an empty or invalid one
 * takes the default.
 */
public class NetworkConfig {
  /**
   * Milliseconds (20 s), used for both connect and read time-outs, HTTP and LDAP alike.
   */
  private static final int DEFAULT_TIMEOUT = 20000;
  private final Logger logger;
  private String proxyType = null;
  private String proxy = null;
  private String proxyPort = null;
  private String userProxy = null;
  private String passwordProxy = null;
  private String ldapProxyType = null;
  private String ldapProxy = null;
  private String ldapProxyPort = null;
  private String ldapUserProxy = null;
  private String ldapPasswordProxy = null;
  private String connectionTimeOut = null;
  private String[] proxynohosts = null;
  private boolean automaticProxyDiscovery;
  private ProxyAutenticator proxyauthenticator = null;

  /**
   * Logs to the library's logger, with proxy discovery off.
   */
  public NetworkConfig() {
    this(EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME), false);
  }

  /**
   * automaticProxyDiscovery: take the proxy from the JVM's ProxySelector instead of this config.
   */
  public NetworkConfig(Logger logger, boolean automaticProxyDiscovery) {
    this.logger = logger;
    this.automaticProxyDiscovery = automaticProxyDiscovery;
  }

  /**
   * Opens a connection to url through the proxy that applies to it, with the proxy credentials
   * and the time-out of this config.
   */
  public URLConnection openConnection(URL url) throws IOException {
    Proxy selected = proxyFor(url);
    logger.debug("Connecting to " + url + " through " + selected);
    URLConnection connection = url.openConnection(selected);
    // One value serves both time-outs: connectionTimeOut " 5000 " gives 5000 after trimming, while
    // "abc" or null gives 20000.
    connection.setConnectTimeout(timeout());
    connection.setReadTimeout(timeout());
    // An authenticator set with setProxyauthenticator wins; otherwise a new ProxyAutenticator is
    // built from userProxy and passwordProxy for each connection.
    Authenticator authenticator = proxyauthenticator;
    if (authenticator == null && !isEmpty(userProxy)) {
      authenticator = new ProxyAutenticator(userProxy, passwordProxy);
    }
    // Only HttpURLConnection takes a per-connection authenticator, so connections of other schemes
    // get no proxy credentials.
    if (authenticator != null && connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).setAuthenticator(authenticator);
    }
    return connection;
  }

  private Proxy proxyFor(URL url) throws IOException {
    String host = url.getHost();
    // The no-proxy list overrides both discovery and the configured proxy. Entries are trimmed and
    // blank ones skipped; a match is the whole host ignoring case, or a "*" suffix: "*.intra"
    // matches "ca.intra" but not "intra", and "*" alone matches every host.
    if (proxynohosts != null) {
      for (String noProxy : proxynohosts) {
        String entry = noProxy.trim();
        if (!entry.isEmpty() && (host.equalsIgnoreCase(entry) || (entry.startsWith("*")
            && host.toLowerCase().endsWith(entry.substring(1).toLowerCase())))) {
          return Proxy.NO_PROXY;
        }
      }
    }
    // Discovery ignores proxy and proxyType and takes the selector's first proxy; an empty list
    // means a direct connection.
    if (automaticProxyDiscovery) {
      try {
        List<Proxy> proxies = ProxySelector.getDefault().select(url.toURI());
        return proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);
      } catch (URISyntaxException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
    // Only a blank host or type "direct" (any case) goes direct; any other type, null included,
    // still gives an HTTP proxy.
    if (isEmpty(proxy) || "direct".equalsIgnoreCase(proxyType)) {
      return Proxy.NO_PROXY;
    }
    // A blank or non-numeric port gives 80; InetSocketAddress tries to resolve the host here, and
    // a port outside 0-65535 throws IllegalArgumentException.
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, toInt(proxyPort, 80)));
  }

  /**
   * JNDI settings for an LDAP lookup on hostPort, or on the LDAP proxy when one is set.
   */
  Hashtable<String, String> ldapEnvironment(String hostPort) {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // Property names of the JDK's LDAP provider; values are milliseconds as strings.
    env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout()));
    env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout()));
    if (isEmpty(ldapProxy) || "direct".equalsIgnoreCase(ldapProxyType)) {
      env.put(Context.PROVIDER_URL, "ldap://" + hostPort);
    } else {
      env.put(Context.PROVIDER_URL, "ldap://" + ldapProxy + ":" + toInt(ldapProxyPort, 389));
      // These proxy credentials are overwritten by downloadUrl when it is given a user of its own.
      if (!isEmpty(ldapUserProxy)) {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ldapUserProxy);
        env.put(Context.SECURITY_CREDENTIALS, ldapPasswordProxy == null ? "" : ldapPasswordProxy);
      }
    }
    return env;
  }

  private int timeout() {
    return toInt(connectionTimeOut, DEFAULT_TIMEOUT);
  }

  /**
   * Null fails with NullPointerException and bad digits with NumberFormatException; both are
   * caught, so either gives defaultValue.
   */
  private static int toInt(String value, int defaultValue) {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  private static boolean isEmpty(String value) {
    return value == null || value.trim().isEmpty();
  }

  public void setProxyType(String proxyType) {
    this.proxyType = proxyType;
  }

  public void setProxy(String proxy) {
    this.proxy = proxy;
  }

  public void setProxyPort(String proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setUserProxy(String userProxy) {
    this.userProxy = userProxy;
  }

  public void setPasswordProxy(String passwordProxy) {
    this.passwordProxy = passwordProxy;
  }

  public void setLdapProxyType(String ldapProxyType) {
    this.ldapProxyType = ldapProxyType;
  }

  public void setLdapProxy(String ldapProxy) {
    this.ldapProxy = ldapProxy;
  }

  public void setLdapProxyPort(String ldapProxyPort) {
    this.ldapProxyPort = ldapProxyPort;
  }

  public void setLdapUserProxy(String ldapUserProxy) {
    this.ldapUserProxy = ldapUserProxy;
  }

  public void setLdapPasswordProxy(String ldapPasswordProxy) {
    this.ldapPasswordProxy = ldapPasswordProxy;
  }

  public void setConnectionTimeOut(String connectionTimeOut) {
    this.connectionTimeOut = connectionTimeOut;
  }

  public void setProxynohosts(String[] proxynohosts) {
    this.proxynohosts = proxynohosts;
  }

  public void setAutomaticProxyDiscovery(boolean automaticProxyDiscovery) {
    this.automaticProxyDiscovery = automaticProxyDiscovery;
  }

  /**
   * Takes precedence over userProxy and passwordProxy in openConnection.
   */
  public void setProxyauthenticator(ProxyAutenticator proxyauthenticator) {
    this.proxyauthenticator = proxyauthenticator;
  }
}
