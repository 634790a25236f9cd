package it.sellatec.ellips.capi.http.arubautils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Gives the user and password to proxies that ask for them, and to no other server.
 */
public class ProxyAutenticator extends Authenticator {
  private final String user;
  private final String password;

  public ProxyAutenticator(String user, String password) {
    this.user = user;
    this.password = password;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    if (getRequestorType() != RequestorType.PROXY || user == null) {
      return null;
    }
    return new PasswordAuthentication(user,
        password == null ? new char[0] : password.toCharArray());
  }
}
