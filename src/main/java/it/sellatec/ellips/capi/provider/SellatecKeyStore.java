package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.util.encoders.Base64;

/**
 * Read-only KeyStore over a token: every object the token lists is a key entry, whose key is the
 * token-bound Sellatec_PrivateKey and whose certificate is the token's. Load it with a
 * {@link TokenLoadParameter}; a PIN opens a session on the token. Token errors are thrown as
 * CapiError.
 */
public class SellatecKeyStore extends KeyStoreSpi {

  /**
   * The token a SellatecKeyStore shows, and the PIN to open its session with (null for none).
   */
  public static class TokenLoadParameter implements KeyStore.LoadStoreParameter {

    private final TokenSpi token;
    private final String pin;

    public TokenLoadParameter(TokenSpi token, String pin) {
      this.token = token;
      this.pin = pin;
    }

    public KeyStore.ProtectionParameter getProtectionParameter() {
      return pin == null ? null : new KeyStore.PasswordProtection(pin.toCharArray());
    }
  }

  private TokenSpi token;

  @Override
  public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
    String pin = null;
    if (param instanceof TokenLoadParameter) {
      token = ((TokenLoadParameter) param).token;
      pin = ((TokenLoadParameter) param).pin;
    }
    engineLoad(null, pin == null ? null : pin.toCharArray());
  }

  /**
   * The stream is not read: the entries are the token's. Without a token set by an earlier load
   * with a TokenLoadParameter there is nothing to show.
   */
  public void engineLoad(InputStream stream, char[] pin) throws IOException {
    if (token == null) {
      throw new IOException("No token: load the key store with a TokenLoadParameter");
    }
    if (pin != null) {
      try {
        token.openSession(false, new String(pin));
      } catch (CapiException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }

  /**
   * The password is not used: the PIN was given when the key store was loaded.
   */
  public Key engineGetKey(String alias, char[] password) {
    try {
      return token.getPrivateKey(alias);
    } catch (CapiException e) {
      throw new CapiError(e);
    }
  }

  public Certificate engineGetCertificate(String alias) {
    try {
      String cert = token.getCert(alias);
      return cert == null ? null
          : new it.sellatec.ellips.capi.core.Certificate(Base64.decode(cert)).getInternalCert();
    } catch (CapiException e) {
      throw new CapiError(e);
    }
  }

  /**
   * The token holds the signer's certificate only, so the chain has that one certificate.
   */
  public Certificate[] engineGetCertificateChain(String alias) {
    Certificate cert = engineGetCertificate(alias);
    return cert == null ? null : new Certificate[] {cert};
  }

  public Date engineGetCreationDate(String alias) {
    return null;
  }

  /**
   * A null name and type 0 ask the token for all its objects.
   */
  private String[] objects() {
    try {
      return token.listObjects(null, (byte) 0);
    } catch (CapiException e) {
      throw new CapiError(e);
    }
  }

  public Enumeration<String> engineAliases() {
    return Collections.enumeration(Arrays.asList(objects()));
  }

  public boolean engineContainsAlias(String alias) {
    return Arrays.asList(objects()).contains(alias);
  }

  public int engineSize() {
    return objects().length;
  }

  public boolean engineIsKeyEntry(String alias) {
    return engineContainsAlias(alias);
  }

  public boolean engineIsCertificateEntry(String alias) {
    return false;
  }

  public String engineGetCertificateAlias(Certificate cert) {
    for (String alias : objects()) {
      if (cert.equals(engineGetCertificate(alias))) {
        return alias;
      }
    }
    return null;
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
      throws KeyStoreException {
    throw new KeyStoreException("The token's key store is read-only");
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
      throws KeyStoreException {
    throw new KeyStoreException("The token's key store is read-only");
  }

  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    throw new KeyStoreException("The token's key store is read-only");
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
    throw new KeyStoreException("The token's key store is read-only");
  }

  public void engineStore(OutputStream stream, char[] password) {
    throw new UnsupportedOperationException("The token's key store is read-only");
  }
}
