/*
 * Feeds data into the subclass's digest as it arrives, then at engineSign wraps the hash in a DER
 * DigestInfo and signs that. engineInitSign must come first: it fixes the key, wrapping a bare RSA
 * private key as a PureSWKey, and resets the digest. A PureSWKey is signed with BouncyCastle
 * NONEwithRSA; any other Sellatec key is sent to its crypto device. Verification and algorithm
 * parameters are rejected.
 */
package it.sellatec.ellips.capi.rsa;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.PureSWKey;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.Digest;
import org.slf4j.Logger;

/**
 * Sign-only RSA SignatureSpi (PKCS#1 v1.5). Data is hashed here with the digest fixed by each
 * subclass, and the DigestInfo of that hash is signed either in software through BouncyCastle or by
 * the key's crypto device.
 */
public class SellatecRSASignature extends SignatureSpi {

  /**
   * Shared by all instances; records software-path failures and device errors.
   */
  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  private Sellatec_PrivateKey privateKey;

  /**
   * Accumulates the data between engineInitSign and engineSign.
   */
  protected Digest digest;
  /**
   * Written into the DigestInfo so that a verifier knows which hash was signed.
   */
  private final ASN1ObjectIdentifier digestOid;

  /**
   * Package-private: only the subclasses in this package choose the digest and its identifier.
   */
  SellatecRSASignature(Digest digest, ASN1ObjectIdentifier digestOid) {
    this.digest = digest;
    this.digestOid = digestOid;
  }

  // This class is only for signing
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    throw new UnsupportedOperationException();
  }

  /**
   * Software RSA keys are wrapped in PureSWKey so that engineSign takes the software path.
   */
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (key instanceof Sellatec_PrivateKey) {
      this.privateKey = (Sellatec_PrivateKey) key;
    } else if (key instanceof RSAPrivateKey) {
      // The alias SW and the null device mark a key wrapped here; engineSign never asks a device
      // for it.
      this.privateKey = new PureSWKey("SW", null, key);
    } else {
      throw new InvalidKeyException("Key not valid");
    }
    // Discards any data left from an earlier, unfinished use of this instance.
    digest.reset();
  }

  protected void engineUpdate(byte b) throws SignatureException {
    digest.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    digest.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    // For example, 32 bytes for SHA-256 and 64 for SHA-512.
    byte[] hash = new byte[digest.getDigestSize()];
    // BouncyCastle's doFinal also resets the digest, ready for the next signature.
    digest.doFinal(hash, 0);
    byte[] tbs;
    try {
      // The DigestInfo holds the algorithm with NULL parameters, then the hash; for SHA-256 that
      // is a 19-byte header plus the 32-byte hash, 51 bytes in all.
      tbs = new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), hash)
          .getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new SignatureException(e);
    }
    byte[] sign = null;
    if (privateKey instanceof PureSWKey) {
      try {
        // NONEwithRSA pads tbs as PKCS#1 v1.5 without adding a DigestInfo of its own.
        Signature s = Signature.getInstance("NONEwithRSA", ProvUtils.bcProvider);
        s.initSign(((PureSWKey) privateKey).getPrivateKeySpi());
        s.update(tbs);
        sign = s.sign();
      } catch (NoSuchAlgorithmException e) {
        // Software failures are only logged; sign stays null, and the check below turns that into
        // error 3003.
        logger.error("Signature error", e);
      } catch (InvalidKeyException e) {
        logger.error("Signature error", e);
      }
    } else {
      try {
        // The device pads the DigestInfo and returns the PKCS#1 signature as it is.
        sign = privateKey.getCryptoDev().doSign(tbs, privateKey.getAlias(), TokenSpi.PKCS1_PADDING);
      } catch (CapiException e) {
        logger.debug(e.getMessage(), e);
        // Device errors are logged at debug level, then leave as the unchecked CapiError.
        throw new CapiError(e);
      } finally {
        // The SIGN_TIME end call is made on success and on failure alike.
        StatisticsInfoUtils.end(StatisticKeyEnum.SIGN_TIME);
      }
    }
    if (sign == null) {
      // Reached only when the software path failed or the device returned null.
      throw new CapiError("Invalid signature", 3003);
    }
    return sign;
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params) {
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }

  @Override
  protected void engineSetParameter(String param, Object value) {
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }

  @Override
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException("engineGetParameter unsupported");
  }
}
