/*
 * Drives SignatureGenerator through a small subclass whose three hooks record which one ran, using
 * keys from a token-backed KeyStore. Two stores are built once: one with a certificate valid for a
 * year and one that expired yesterday. Each case builds fresh options from options(), breaks one
 * field, and checks the error code of the CapiException thrown. Because the hooks stay unrun on
 * refusal, the generator's checks are shown to run before any hook. sign, addSign and updateSign
 * differ in which fields they demand.
 */
package it.sellatec.ellips.capi.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.provider.ExternalServerToken;
import it.sellatec.ellips.capi.provider.SellatecKeyStore;
import it.sellatec.ellips.capi.provider.SellatecProviderTest.SoftwareHelper;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import testutil.TestPki;

class SignatureGeneratorTest {

  private static final byte[] DATA = "document".getBytes();
  private static KeyStore validStore;
  private static KeyStore expiredStore;

  /** A library caller's generator: its sign step signs DATA with the options' key. */
  static class Generator extends SignatureGenerator<SignatureOptions> {
    /**
     * The name of the last hook run. It stays null until a hook runs, which lets a test prove that
     * a refused call reached no hook.
     */
    String called;
    byte[] signature;
    X509Certificate signer;

    /**
     * Signs DATA itself, not the options' input, using the provider, private key and certificate
     * that the base class's retrieve methods give for these options.
     */
    protected void innerSign(SignatureOptions params) throws CapiException {
      called = "sign";
      try {
        Signature s = Signature.getInstance("SHA256withRSA", retrieveProvider(params));
        s.initSign(retrieveKey(params));
        s.update(DATA);
        signature = s.sign();
        signer = retrieveCert(params);
      } catch (GeneralSecurityException e) {
        // JCA failures become CapiException with code 1003, keeping the original as the cause.
        throw new CapiException(e.getMessage(), 1003, e);
      }
    }

    protected void innerAddSign(SignatureOptions params) {
      called = "addSign";
    }

    protected void innerUpdateSign(SignatureOptions params) {
      called = "updateSign";
    }
  }

  /**
   * Wraps the software helper in an ExternalServerToken and loads a key store of the provider's
   * own type over it; "1234" is the secret passed at load.
   */
  private static KeyStore tokenStore(SoftwareHelper helper) throws Exception {
    ExternalServerToken token = new ExternalServerToken();
    token.setCurrent_helper(helper);
    KeyStore store = KeyStore.getInstance("SellatecKeyStore", SellatecSingleton.getSellatecProvider());
    store.load(new SellatecKeyStore.TokenLoadParameter(token, "1234"));
    return store;
  }

  @BeforeAll
  static void makeStores() throws Exception {
    // The helper's argument sets the certificate's end date: a year ahead for the valid store and
    // a day back for the expired one.
    validStore = tokenStore(new SoftwareHelper(TestPki.daysFromNow(365)));
    expiredStore = tokenStore(new SoftwareHelper(TestPki.daysFromNow(-1)));
  }

  /**
   * Builds new options on each call, so a fault applied in one case cannot leak into the next.
   * Digest, level and mode stay at the SignatureOptions defaults, which the successful signing
   * case shows to be accepted.
   */
  private static SignatureOptions options(KeyStore store) throws Exception {
    SignatureOptions options = new SignatureOptions();
    options.setInput(new StreamInputHandler(new ByteArrayInputStream(DATA)));
    // Each request for the output stream returns a new buffer whose bytes are discarded.
    options.setOutput(new OutputHandler() {
      public OutputStream getOutputStream() {
        return new ByteArrayOutputStream();
      }

      public void close() {
      }
    });
    options.setKeyStore(store);
    options.setAlias(SoftwareHelper.ID);
    return options;
  }

  /**
   * Fails unless the call throws CapiException, and returns that exception's error code.
   */
  private static int code(Executable call) {
    return assertThrows(CapiException.class, call).getErrorCode();
  }

  @Test
  void signsWithTheTokenKeyOfTheKeyStore() throws Exception {
    Generator generator = new Generator();
    generator.sign(options(validStore));
    // Verifies with the default JDK provider against the certificate the hook recorded,
    // independently of the token.
    Signature jdk = Signature.getInstance("SHA256withRSA");
    jdk.initVerify(generator.signer);
    jdk.update(DATA);
    assertTrue(jdk.verify(generator.signature));
  }

  @Test
  void refusesMissingOptionsWeakDigestsLtaAndExpiredCertificates() throws Exception {
    Generator generator = new Generator();
    // A null options object gets the same code, 1001, as a missing field.
    assertEquals(1001, code(() -> generator.sign(null)));
    // Each consumer breaks one thing: a required field set to null, level LTA, level T with no
    // time-stamp options, or level LT with empty TimeStampOptions. All of them make sign fail with
    // 1001.
    List<Consumer<SignatureOptions>> faults = List.of(o -> o.setInput(null),
        o -> o.setOutput(null), o -> o.setAlias(null), o -> o.setDigestAlgorithm(null),
        o -> o.setKeyStore(null), o -> o.setSignatureLevel(null), o -> o.setSignatureMode(null),
        o -> o.setSignatureLevel(SignatureLevel.LTA), o -> o.setSignatureLevel(SignatureLevel.T),
        o -> {
          o.setSignatureLevel(SignatureLevel.LT);
          o.setTimeStampOptions(new TimeStampOptions());
        });
    for (Consumer<SignatureOptions> fault : faults) {
      SignatureOptions options = options(validStore);
      fault.accept(options);
      assertEquals(1001, code(() -> generator.sign(options)));
    }
    // MD5 has its own refusal code, 3011, checked here through addSign.
    SignatureOptions md5 = options(validStore);
    md5.setDigestAlgorithm(DigestAlgorithm.MD5);
    assertEquals(3011, code(() -> generator.addSign(md5)));

    SignatureOptions expired = options(expiredStore);
    // With the expired certificate, both sign and addSign refuse with 30000.
    assertEquals(30000, code(() -> generator.sign(expired)));
    assertEquals(30000, code(() -> generator.addSign(expired)));
    // No hook ran for any refused call in this test up to here.
    assertNull(generator.called);
    // Setting the expired-certificate flag lets addSign pass its checks and reach its hook.
    expired.setSignWithExpiredCertificate(true);
    generator.addSign(expired);
    assertEquals("addSign", generator.called);
  }

  @Test
  void updatesNeedALevelAboveBesAndASignaturePathButNoKey() throws Exception {
    Generator generator = new Generator();
    // The expired store is used even though an update needs no key: key store, alias and digest
    // are cleared, yet the update still reaches its hook once level and path are set.
    SignatureOptions update = options(expiredStore);
    update.setKeyStore(null);
    update.setAlias(null);
    update.setDigestAlgorithm(null);
    // With the level left as options() gives it, updateSign refuses with 1001.
    assertEquals(1001, code(() -> generator.updateSign(update)));
    update.setSignatureLevel(SignatureLevel.T);
    update.setTimeStampOptions(new TimeStampOptions());
    // Level T with time-stamp options is still refused while no signature path is set.
    assertEquals(1001, code(() -> generator.updateSign(update)));
    // Adding the path is the last requirement; with it the same options reach innerUpdateSign.
    update.setSignaturePath("Signer-1");
    generator.updateSign(update);
    assertEquals("updateSign", generator.called);
  }
}
