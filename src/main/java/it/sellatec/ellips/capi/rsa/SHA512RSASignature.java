/*
 * Supplies the BouncyCastle SHA-512 digest and its NIST identifier, which SellatecRSASignature
 * writes into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA-512 with RSA (PKCS#1 v1.5).
 */
public class SHA512RSASignature extends SellatecRSASignature {

  public SHA512RSASignature() {
    super(DigestFactory.createSHA512(), NISTObjectIdentifiers.id_sha512);
  }
}
