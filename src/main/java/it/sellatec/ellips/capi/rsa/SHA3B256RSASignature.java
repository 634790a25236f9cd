/*
 * Supplies the BouncyCastle SHA3-256 digest and its NIST identifier, which SellatecRSASignature
 * writes into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA3-256 with RSA (PKCS#1 v1.5).
 */
public class SHA3B256RSASignature extends SellatecRSASignature {

  public SHA3B256RSASignature() {
    super(DigestFactory.createSHA3_256(), NISTObjectIdentifiers.id_sha3_256);
  }
}
