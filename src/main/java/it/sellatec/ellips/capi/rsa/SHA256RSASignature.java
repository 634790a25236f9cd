/*
 * Supplies the BouncyCastle SHA-256 digest and its NIST identifier, which SellatecRSASignature
 * writes into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA-256 with RSA (PKCS#1 v1.5).
 */
public class SHA256RSASignature extends SellatecRSASignature {

  public SHA256RSASignature() {
    super(DigestFactory.createSHA256(), NISTObjectIdentifiers.id_sha256);
  }
}
