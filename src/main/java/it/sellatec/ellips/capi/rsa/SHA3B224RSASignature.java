/*
 * Supplies the BouncyCastle SHA3-224 digest and its NIST identifier, which SellatecRSASignature
 * writes into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA3-224 with RSA (PKCS#1 v1.5).
 */
public class SHA3B224RSASignature extends SellatecRSASignature {

  public SHA3B224RSASignature() {
    super(DigestFactory.createSHA3_224(), NISTObjectIdentifiers.id_sha3_224);
  }
}
