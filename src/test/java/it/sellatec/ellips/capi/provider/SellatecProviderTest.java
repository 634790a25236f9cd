/*
 * Tests the Sellatec provider for signing, decryption and PKCS#10 requests, using software keys
 * and a token key served by SoftwareHelper, an in-test signing server holding a self-signed RSA
 * certificate. Signing goes through the provider, while verification and encryption use the
 * default providers, so the provider's output is checked by an independent implementation. One
 * helper is made before all tests; each token() call gives a new token bound to it.
 */
package it.sellatec.ellips.capi.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.TestPki;

public class SellatecProviderTest {

  static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
  static final Provider PROVIDER = SellatecSingleton.getSellatecProvider();
  private static SoftwareHelper helper;

  /** A remote signing server held in the test: one RSA key pair and its certificate. */
  public static class SoftwareHelper implements ExternalServerHelper {
    /**
     * The only credential id the helper knows; any other id gives null, false or an exception.
     */
    public static final String ID = "signer";
    final KeyPair keys = TestPki.rsaKeyPair();
    final X509Certificate cert;
    private final String certBase64;

    public SoftwareHelper(Date notAfter) throws Exception {
      // Self-signed: no issuer and signed with its own key, valid from ten days ago until
      // notAfter.
      cert = TestPki.issue("CN=Signer", keys.getPublic(), null, keys.getPrivate(),
          TestPki.daysFromNow(-10), notAfter, false, null);
      certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    public void openSession(boolean rw, String pin) {
    }

    public void closeSession() {
    }

    /**
     * Sessions are not modelled: opening and closing do nothing and the session is always reported
     * open.
     */
    public boolean isSessionOpen() {
      return true;
    }

    public String getCert(String id) {
      return ID.equals(id) ? certBase64 : null;
    }

    public PublicKey getPublicKey(String id) {
      return ID.equals(id) ? cert.getPublicKey() : null;
    }

    /** Pads the DigestInfo it is given as PKCS#1 v1.5 and signs it. */
    public byte[] doSign(byte[] data, String credId, int padding) throws CapiException {
      // Any other credential or padding is refused with error code 1003.
      if (!ID.equals(credId) || padding != TokenSpi.PKCS1_PADDING) {
        throw new CapiException("Unknown key or padding", 1003);
      }
      try {
        // NONEwithRSA applies the padding without hashing, so the caller must pass an already
        // encoded digest.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return signature.sign();
      } catch (GeneralSecurityException e) {
        throw new CapiException(e.getMessage(), 1003, e);
      }
    }

    /**
     * Returns the one id whatever object name or type is asked for.
     */
    public String[] listObjects(String obj, byte type) {
      return new String[] {ID};
    }

    public boolean exist(String id) {
      return ID.equals(id);
    }
  }

  @BeforeAll
  static void makeHelper() throws Exception {
    // Valid for a year, so the certificate cannot expire during a test run.
    helper = new SoftwareHelper(TestPki.daysFromNow(365));
  }

  private static ExternalServerToken token() {
    ExternalServerToken token = new ExternalServerToken();
    token.setCurrent_helper(helper);
    return token;
  }

  /**
   * The provider is named explicitly here, unlike in verify, which uses the default providers.
   */
  private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
    Signature signature = Signature.getInstance(algorithm, PROVIDER);
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }

  private static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] sig)
      throws Exception {
    Signature signature = Signature.getInstance(algorithm);
    signature.initVerify(key);
    signature.update(data);
    return signature.verify(sig);
  }

  @Test
  void signsWithSoftwareEcKeys() throws Exception {
    KeyPair keys = TestPki.ecKeyPair();
    for (String algorithm : List.of("SHA256withECDSA", "SHA3-256withECDSA")) {
      assertTrue(verify(algorithm, keys.getPublic(), DATA, sign(algorithm, keys.getPrivate(), DATA)),
          algorithm);
    }
    // NONEwithECDSA signs a precomputed SHA-256 hash, so the same hash bytes must go to both sign
    // and verify.
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
    assertTrue(verify("NONEwithECDSA", keys.getPublic(), hash,
        sign("NONEwithECDSA", keys.getPrivate(), hash)));
    // deterministic ECDSA with SHA-1: the same data gives the same signature
    byte[] deterministic = sign("ECDDSA", keys.getPrivate(), DATA);
    // Equal bytes on two runs show that no random nonce is used.
    assertArrayEquals(deterministic, sign("ECDDSA", keys.getPrivate(), DATA));
    // The standard SHA1withECDSA verifier accepts the deterministic signature, since only the
    // choice of nonce differs.
    assertTrue(verify("SHA1withECDSA", keys.getPublic(), DATA, deterministic));
  }

  @Test
  void signsAndDecryptsWithTokenAndSoftwareRsaKeys() throws Exception {
    ExternalServerToken token = token();
    PrivateKey tokenKey = token.getPrivateKey(SoftwareHelper.ID);
    // The token key and the software key pair with the same certificate, so signatures from both
    // must verify with its public key.
    for (PrivateKey key : List.of(tokenKey, helper.keys.getPrivate())) {
      for (String algorithm : List.of("SHA256withRSA", "SHA3-512withRSA")) {
        assertTrue(verify(algorithm, helper.cert.getPublicKey(), DATA, sign(algorithm, key, DATA)),
            algorithm);
      }
    }
    Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    encrypt.init(Cipher.ENCRYPT_MODE, helper.cert.getPublicKey());
    byte[] secret = encrypt.doFinal(DATA);
    // Decryption runs through the provider with the software private key, reversing encryption
    // done by the default provider.
    Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
    decrypt.init(Cipher.DECRYPT_MODE, helper.keys.getPrivate());
    assertArrayEquals(DATA, decrypt.doFinal(secret));
    // this token cannot decrypt, and the default helper has no server to sign with
    decrypt.init(Cipher.DECRYPT_MODE, tokenKey);
    // With the token key, decryption fails with CapiError code 1004 rather than a CapiException.
    assertEquals(1004, assertThrows(CapiError.class, () -> decrypt.doFinal(secret)).getErrorCode());
    // After the swap the token's key has no server behind it, and signing fails with the same code
    // 1004.
    token.setCurrent_helper(new DummyExternalServerHelper());
    assertEquals(1004, assertThrows(CapiError.class, () -> sign("SHA256withRSA", tokenKey, DATA))
        .getErrorCode());
  }

  @Test
  void makesCertificateRequestsForATokenKey() throws Exception {
    ExternalServerToken token = token();
    X500Name subject = new X500Name("CN=Requester,O=Test");
    PublicKey publicKey = helper.cert.getPublicKey();
    PKCS10CertificationRequest fromPem = (PKCS10CertificationRequest) new PEMParser(
        new StringReader(token.certReq(SoftwareHelper.ID, subject))).readObject();
    // The request built directly is signed with the token key, so its signature passes through
    // SoftwareHelper.doSign.
    PKCS10CertificationRequest built = new PKCS10CertificationRequest(token
        .generatePKCS10CertificationRequest(subject, publicKey, token.getPrivateKey(SoftwareHelper.ID)));
    // Both requests must carry the subject and the helper's public key and be self-signed with
    // that key.
    for (PKCS10CertificationRequest request : List.of(fromPem, built)) {
      assertEquals(subject, request.getSubject());
      assertArrayEquals(publicKey.getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
      assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
    }
  }
}
