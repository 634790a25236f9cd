/*
 * A JCA signature engine that only signs, with elliptic-curve keys. engineInitSign takes a
 * device-held Sellatec_PrivateKey or wraps a plain ECPrivateKey in PureSWKey. engineUpdate feeds
 * bytes into the digest fixed by the nested subclass. engineSign hashes them and then either signs
 * the hash in software through the BouncyCastle provider's NONEwithECDSA, or sends it to the key's
 * crypto device and turns the raw result into DER. The nested classes differ only in digest,
 * except ecDetDSA, which signs software keys deterministically.
 */
package it.sellatec.ellips.capi.provider;

import com.amazonaws.util.Base64;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.arubapec.ca.utils.Arrays;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSequenceGenerator;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.slf4j.Logger;

public class SellatecECDSA extends SignatureSpi {

  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * Set by engineInitSign and read by engineSign, so initSign must come before sign.
   */
  private Sellatec_PrivateKey privateKey;

  /**
   * Gathers the data to be signed; fixed per subclass and reset on each initSign.
   */
  protected Digest digest;

  /**
   * Package-private, so instances come only from the nested subclasses that the provider registers
   * by class name.
   */
  SellatecECDSA(Digest digest) {
    this.digest = digest;
  }

  // This class is only for signing
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    throw new UnsupportedOperationException();
  }

  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (key instanceof Sellatec_PrivateKey) {
      this.privateKey = (Sellatec_PrivateKey) key;
    } else if (key instanceof ECPrivateKey) {
      // The software key is wrapped with the label "SW", so engineSign can tell it from a device
      // key by its PureSWKey type.
      this.privateKey = new PureSWKey("SW", null, key);
    } else {
      throw new InvalidKeyException("Key not valid");
    }
    // Discards bytes from any earlier use, so the signature covers only data given after this
    // init.
    digest.reset();
  }

  protected void engineUpdate(byte b) throws SignatureException {
    digest.update(b);
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    digest.update(b, off, len);
  }

  protected byte[] engineSign() throws SignatureException {
    // doFinal writes the hash into tbs and resets the digest, so a later sign after new updates
    // needs no fresh init. With NullDigest the size is the number of bytes fed in, so tbs is the
    // raw data.
    byte[] tbs = new byte[digest.getDigestSize()];
    digest.doFinal(tbs, 0);
    byte[] sign = null;
    if (privateKey instanceof PureSWKey) {
      Signature s;
      try {
        // The hash is already computed, so NONEwithECDSA signs tbs as given and returns r and s
        // already DER-encoded.
        s = Signature.getInstance("NONEwithECDSA", ProvUtils.bcProvider);
        s.initSign(((PureSWKey) privateKey).getPrivateKeySpi());
        s.update(tbs);
        sign = s.sign();
      } catch (NoSuchAlgorithmException e) {
        // Either error leaves sign null, which ends in the CapiError below.
        logger.error("Signature error", e);
      } catch (InvalidKeyException e) {
        logger.error("Signature error", e);
      }
    } else {
      try {
        // Only the hash and the key alias go to the device.
        sign = privateKey.getCryptoDev().doSign(tbs, privateKey.getAlias(), 0);
        if (sign != null) {
          // An odd length cannot split evenly; it is logged in Base64 and still split, with the
          // extra byte going to s.
          if (sign.length % 2 != 0) {
            logger.info("Firma di dimensione dispari {}", Base64.encodeAsString(sign));
          }
          // The device returns raw r||s; encode it as a DER SEQUENCE of two INTEGERs
          int keyLen = sign.length / 2;
          ByteArrayOutputStream bOut = new ByteArrayOutputStream();
          DERSequenceGenerator seq = new DERSequenceGenerator(bOut);
          // Example: a 64-byte result gives keyLen 32, with r from bytes 0 to 31 and s from bytes
          // 32 to 63. The signum 1 keeps a set top bit from making either value negative.
          seq.addObject(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 0, keyLen))));
          seq.addObject(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, keyLen,
              sign.length))));
          // Closing the generator writes the end of the sequence, so toByteArray must come after
          // it.
          seq.close();
          sign = bOut.toByteArray();
        }
      } catch (CapiException e) {
        // A device error is rethrown unchecked as CapiError. An IOException from the encoding only
        // nulls the result and surfaces as the 3003 error below.
        logger.debug(e.getMessage(), e);
        throw new CapiError(e);
      } catch (IOException e) {
        logger.debug(e.getMessage(), e);
        sign = null;
      } finally {
        // Runs for device signing whether it succeeds or fails; the software path records no end
        // time.
        StatisticsInfoUtils.end(StatisticKeyEnum.SIGN_TIME);
      }

      System.out.println(Base64.encodeAsString(sign));
    }
    // Each failure that has not already thrown arrives here with null and is reported as CapiError
    // 3003.
    if (sign == null) {
      throw new CapiError("Invalid signature", 3003);
    }
    return sign;
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    throw new UnsupportedOperationException();
  }

  /**
   * The ecCVCDSA and ecNR families use this class's engineSign unchanged, so each signs exactly
   * like the ecDSA class with the same digest; every nested class only picks the digest.
   */
  public static class ecCVCDSA512 extends SellatecECDSA {
    public ecCVCDSA512() {
      super(DigestFactory.createSHA512());
    }
  }

  public static class ecCVCDSA384 extends SellatecECDSA {
    public ecCVCDSA384() {
      super(DigestFactory.createSHA384());
    }
  }

  public static class ecCVCDSA256 extends SellatecECDSA {
    public ecCVCDSA256() {
      super(DigestFactory.createSHA256());
    }
  }

  public static class ecCVCDSA224 extends SellatecECDSA {
    public ecCVCDSA224() {
      super(DigestFactory.createSHA224());
    }
  }

  public static class ecCVCDSA extends SellatecECDSA {
    public ecCVCDSA() {
      super(DigestFactory.createSHA1());
    }
  }

  public static class ecNR512 extends SellatecECDSA {
    public ecNR512() {
      super(DigestFactory.createSHA512());
    }
  }

  public static class ecNR384 extends SellatecECDSA {
    public ecNR384() {
      super(DigestFactory.createSHA384());
    }
  }

  public static class ecNR256 extends SellatecECDSA {
    public ecNR256() {
      super(DigestFactory.createSHA256());
    }
  }

  public static class ecNR224 extends SellatecECDSA {
    public ecNR224() {
      super(DigestFactory.createSHA224());
    }
  }

  public static class ecNR extends SellatecECDSA {
    public ecNR() {
      super(DigestFactory.createSHA1());
    }
  }

  public static class ecDSASha3_512 extends SellatecECDSA {

    public ecDSASha3_512() {
      super(DigestFactory.createSHA3_512());
    }
  }

  public static class ecDSASha3_384 extends SellatecECDSA {

    public ecDSASha3_384() {
      super(DigestFactory.createSHA3_384());
    }
  }

  public static class ecDSASha3_256 extends SellatecECDSA {

    public ecDSASha3_256() {
      super(DigestFactory.createSHA3_256());
    }
  }

  public static class ecDSASha3_224 extends SellatecECDSA {

    public ecDSASha3_224() {
      super(DigestFactory.createSHA3_224());
    }
  }

  public static class ecDSA512 extends SellatecECDSA {

    public ecDSA512() {
      super(DigestFactory.createSHA512());
    }
  }

  public static class ecDSA384 extends SellatecECDSA {

    public ecDSA384() {
      super(DigestFactory.createSHA384());
    }
  }

  public static class ecDSA256 extends SellatecECDSA {

    public ecDSA256() {
      super(DigestFactory.createSHA256());
    }
  }

  public static class ecDSA224 extends SellatecECDSA {

    public ecDSA224() {
      super(DigestFactory.createSHA224());
    }
  }

  /**
   * NullDigest hashes nothing, so the caller must feed in a hash it has already computed.
   */
  public static class ecDSAnone extends SellatecECDSA {

    public ecDSAnone() {
      super(new NullDigest());
    }
  }

  public static class ecDSA extends SellatecECDSA {

    public ecDSA() {
      super(DigestFactory.createSHA1());
    }
  }

  /**
   * Deterministic ECDSA (RFC 6979) with SHA-1: a software key takes k from HMAC-SHA1 of the key and
   * the hash rather than at random, so the same data always gives the same signature. A device key
   * signs as in the other classes.
   */
  public static class ecDetDSA extends SellatecECDSA {

    public ecDetDSA() {
      super(DigestFactory.createSHA1());
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
      // The cast reaches the outer class's private field, which a nested class may read.
      Sellatec_PrivateKey key = ((SellatecECDSA) this).privateKey;
      if (!(key instanceof PureSWKey)) {
        return super.engineSign();
      }
      byte[] tbs = new byte[digest.getDigestSize()];
      digest.doFinal(tbs, 0);
      try {
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA1Digest()));
        // ECUtil turns the JCA key into BouncyCastle key parameters; a key it cannot convert
        // raises InvalidKeyException.
        signer.init(true, ECUtil.generatePrivateKeyParameter(((PureSWKey) key).getPrivateKeySpi()));
        // rs[0] is r and rs[1] is s, encoded as a DER SEQUENCE of two INTEGERs, the same shape the
        // device path builds.
        BigInteger[] rs = signer.generateSignature(tbs);
        return new DERSequence(new ASN1Encodable[] {new ASN1Integer(rs[0]), new ASN1Integer(rs[1])})
            .getEncoded(ASN1Encoding.DER);
      } catch (InvalidKeyException | IOException e) {
        logger.error("Signature error", e);
        throw new CapiError("Invalid signature", 3003);
      }
    }
  }

  /**
   * @see java.security.SignatureSpi#engineSetParameter(java.security.spec.AlgorithmParameterSpec)
   */
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params) {
    // Any parameter spec is refused, so only the digest picked by the class shapes the signature.
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }

  /**
   * @see java.security.SignatureSpi#engineSetParameter(java.lang.String, java.lang.Object)
   */
  @Override
  protected void engineSetParameter(String param, Object value) {
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }

  /**
   * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
   */
  @Override
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }
}
