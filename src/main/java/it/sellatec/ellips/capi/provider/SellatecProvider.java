/*
 * Registers this library's key store, RSA cipher and signature classes under JCA names, so a
 * getInstance call that names this provider finds them by algorithm name. Each plain entry maps a
 * service name to a class name, and each Alg.Alias entry points one name at another. RSA names
 * lead to classes in the rsa package, and ECDSA names lead to nested classes of SellatecECDSA.
 */
package it.sellatec.ellips.capi.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;

public class SellatecProvider extends Provider {

  public static final String NAME = "Sellatec";

  public static final String NAME_LONG = "Sellatec Security Provider 1.0";

  public SellatecProvider() {
    super(NAME, 1.0, NAME_LONG);
    // Runs the registrations inside doPrivileged, so a security manager checks the provider's own
    // permissions for each put, not the caller's.
    AccessController.doPrivileged(new PrivilegedAction() {
      public final Object run() {
        put("KeyStore.SellatecKeyStore", "it.sellatec.ellips.capi.provider.SellatecKeyStore");
        put("Cipher.RSA", "it.sellatec.ellips.capi.provider.Sellatec_RSACipher");
        // Each spelling gets its own entry, and all of them create SHA1RSASignature.
        put("Signature.SHA/RSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHA1/RSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHA1withRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHAwithRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHA1WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");

        // 1.3.14.3.2.26 is the SHA-1 OID and 2.16.840.1.101.3.4.2.1 the SHA-256 OID, so each of
        // these names leads to the class with that digest.
        put("Signature.1.3.14.3.2.26WITHRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.2.16.840.1.101.3.4.2.1WITHRSA",
            "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("1.2.840.113549.1.1.1with1.3.14.3.2.26",
            "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("1.3.14.3.2.26WITHRSA", "it.sellatec.ellips.capi.rsa.SHA1RSASignature");
        put("Signature.SHA224withRSA", "it.sellatec.ellips.capi.rsa.SHA224RSASignature");
        put("Signature.SHA224WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA224RSASignature");
        put("Signature.SHA256withRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("Signature.SHA256WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("1.2.840.113549.1.1.1with2.16.840.1.101.3.4.2.1",
            "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        put("2.16.840.1.101.3.4.2.1WITHRSA", "it.sellatec.ellips.capi.rsa.SHA256RSASignature");
        // A request for the sha256WithRSAEncryption OID resolves to the SHA256WITHRSAENCRYPTION
        // entry.
        put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256WITHRSAENCRYPTION");
        // Maps the rsaEncryption OID to the name RSAENCRYPTION for OID lookups.
        put("Alg.Alias.OID.1.2.840.113549.1.1.1", "RSAENCRYPTION");
        put("Signature.SHA384withRSA", "it.sellatec.ellips.capi.rsa.SHA384RSASignature");
        put("Signature.SHA384WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA384RSASignature");
        put("Signature.SHA512withRSA", "it.sellatec.ellips.capi.rsa.SHA512RSASignature");
        put("Signature.SHA512WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA512RSASignature");
        put("Signature.SHA3-224withRSA", "it.sellatec.ellips.capi.rsa.SHA3B224RSASignature");
        put("Signature.SHA3-224WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B224RSASignature");
        put("Signature.SHA3-256withRSA", "it.sellatec.ellips.capi.rsa.SHA3B256RSASignature");
        put("Signature.SHA3-256WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B256RSASignature");
        put("Signature.SHA3-384withRSA", "it.sellatec.ellips.capi.rsa.SHA3B384RSASignature");
        put("Signature.SHA3-384WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B384RSASignature");
        put("Signature.SHA3-512withRSA", "it.sellatec.ellips.capi.rsa.SHA3B512RSASignature");
        put("Signature.SHA3-512WITHRSAENCRYPTION", "it.sellatec.ellips.capi.rsa.SHA3B512RSASignature");
        // Standard algorithms
        put("Signature.ECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA");
        // Plain ECDSA is ECDSA with SHA-1 in the ecDSA class; NONEwithECDSA lets a caller sign a
        // hash it computed itself.
        put("Signature.NONEwithECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSAnone");

        // Every alias in this group, including the X9.62 OID 1.2.840.10045.4.1 and the TeleTrusT
        // SHA-1 identifier, resolves to the SHA-1 ecDSA class.
        put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
        put("Alg.Alias.Signature.ECDSAwithSHA1", "ECDSA");
        put("Alg.Alias.Signature.SHA1WITHECDSA", "ECDSA");
        put("Alg.Alias.Signature.ECDSAWITHSHA1", "ECDSA");
        put("Alg.Alias.Signature.SHA1WithECDSA", "ECDSA");
        put("Alg.Alias.Signature.ECDSAWithSHA1", "ECDSA");
        put("Alg.Alias.Signature.1.2.840.10045.4.1", "ECDSA");
        put("Alg.Alias.Signature." + TeleTrusTObjectIdentifiers.ecSignWithSha1, "ECDSA");

        put("Signature.NONEwithECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSAnone");
        // ECDDSA selects the deterministic variant, which differs from ECDSA only for software
        // keys.
        put("Signature.ECDDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDetDSA");
        put("Signature.SHA224withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA224");
        put("Signature.SHA256withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA256");
        put("Signature.SHA384withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA384");
        put("Signature.SHA512withECDSA", "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSA512");
        put("Signature.SHA3-224withECDSA",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_224");
        // 2.16.840.1.101.3.4.3.9 to .12 are the ECDSA-with-SHA3 OIDs for 224, 256, 384 and 512
        // bits, registered as direct names beside the SHA3 spellings.
        put("Signature.2.16.840.1.101.3.4.3.9",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_224");
        put("Signature.SHA3-256withECDSA",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_256");
        put("Signature.2.16.840.1.101.3.4.3.10",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_256");
        put("Signature.SHA3-384withECDSA",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_384");
        put("Signature.2.16.840.1.101.3.4.3.11",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_384");
        put("Signature.SHA3-512withECDSA",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_512");
        put("Signature.2.16.840.1.101.3.4.3.12",
            "it.sellatec.ellips.capi.provider.SellatecECDSA$ecDSASha3_512");

        // The return value of run is unused; all the work is done by the put calls.
        return null;
      }
    });
  }

}
