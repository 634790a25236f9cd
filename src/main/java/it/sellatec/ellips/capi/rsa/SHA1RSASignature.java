/*
 * Supplies the BouncyCastle SHA-1 digest and its OIW identifier, which SellatecRSASignature writes
 * into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA-1 with RSA (PKCS#1 v1.5).
 */
public class SHA1RSASignature extends SellatecRSASignature {

  public SHA1RSASignature() {
    super(DigestFactory.createSHA1(), OIWObjectIdentifiers.idSHA1);
  }
}
