/*
 * Supplies the BouncyCastle SHA-224 digest and its NIST identifier, which SellatecRSASignature
 * writes into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA-224 with RSA (PKCS#1 v1.5).
 */
public class SHA224RSASignature extends SellatecRSASignature {

  public SHA224RSASignature() {
    super(DigestFactory.createSHA224(), NISTObjectIdentifiers.id_sha224);
  }
}
