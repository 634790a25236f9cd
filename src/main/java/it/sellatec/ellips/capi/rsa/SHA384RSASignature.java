/*
 * Supplies the BouncyCastle SHA-384 digest and its NIST identifier, which SellatecRSASignature
 * writes into the signed DigestInfo.
 */
package it.sellatec.ellips.capi.rsa;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.crypto.util.DigestFactory;

/**
 * SHA-384 with RSA (PKCS#1 v1.5).
 */
public class SHA384RSASignature extends SellatecRSASignature {

  public SHA384RSASignature() {
    super(DigestFactory.createSHA384(), NISTObjectIdentifiers.id_sha384);
  }
}
