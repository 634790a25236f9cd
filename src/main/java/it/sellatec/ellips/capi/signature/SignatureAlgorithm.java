/*
 * Describes each supported signature scheme by four things: its key family ("RSA" or "EC"), its
 * dotted OID taken from Bouncy Castle's identifier constants, an XML signature algorithm URI and
 * the digest it hashes with. The private constructor fixes these values when the class loads, and
 * the getters only read them. getJavaName is the exception: it builds a JCA-style name from the
 * digest and the key family rather than returning a stored string. getOid suits ASN.1 structures
 * and getXadesName suits XML signatures.
 */
package it.sellatec.ellips.capi.signature;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public enum SignatureAlgorithm {
	SHA1withRSAEncryption("RSA", PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1", DigestAlgorithm.SHA1),
	SHA224withRSAEncryption("RSA", PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", DigestAlgorithm.SHA224),
	SHA256withRSAEncryption("RSA", PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestAlgorithm.SHA256),
	SHA384withRSAEncryption("RSA", PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", DigestAlgorithm.SHA384),
	SHA512withRSAEncryption("RSA", PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", DigestAlgorithm.SHA512),

	/**
	 * The SHA3 RSA constants sign with PKCS#1 v1.5, which has no XML signature URI (the SHA3 RSA
	 * URIs name RSASSA-PSS), so getXadesName returns an empty string for them.
	 */
	SHA3_224withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224.getId(), "", DigestAlgorithm.SHA3_224),
	SHA3_256withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256.getId(), "", DigestAlgorithm.SHA3_256),
	SHA3_384withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384.getId(), "", DigestAlgorithm.SHA3_384),
	SHA3_512withRSAEncryption("RSA", NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512.getId(), "", DigestAlgorithm.SHA3_512),
	
	/**
	 * The EC constants take their OIDs from the X9.62 identifiers for SHA-1 and SHA-2, and from
	 * the NIST identifiers for SHA3.
	 */
	SHA1withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA1.getId(), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", DigestAlgorithm.SHA1),
	SHA224withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA224.getId(), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", DigestAlgorithm.SHA224),
	SHA256withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA256.getId(), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestAlgorithm.SHA256),
	SHA384withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA384.getId(), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", DigestAlgorithm.SHA384),
	SHA512withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA512.getId(), "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", DigestAlgorithm.SHA512),

	/**
	 * Like the SHA3 RSA constants above, the SHA3 ECDSA constants carry an empty XML URI.
	 */
	SHA3_224withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_224.getId(), "", DigestAlgorithm.SHA3_224),
	SHA3_256withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_256.getId(), "", DigestAlgorithm.SHA3_256),
	SHA3_384withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_384.getId(), "", DigestAlgorithm.SHA3_384),
	SHA3_512withECDSA("EC", NISTObjectIdentifiers.id_ecdsa_with_sha3_512.getId(), "", DigestAlgorithm.SHA3_512),
	;
	
	/**
	 * Holds "RSA" or "EC". getJavaName tests only for "RSA", ignoring case, and treats any other
	 * value as ECDSA.
	 */
	private String keyAlgorithm;
	private String oid;
	private String xadesUri;
	private DigestAlgorithm digestAlgo;

	private SignatureAlgorithm(String keyAlgorithm, String oid, String xadesUri, DigestAlgorithm digestAlgo) {
		this.keyAlgorithm = keyAlgorithm;
		this.oid = oid;
		this.xadesUri = xadesUri;
		this.digestAlgo = digestAlgo;
	}

	/**
	 * Returns the key family, not the full scheme name; for example, SHA256withECDSA yields "EC".
	 */
	public final String getSignatureAlgo() {
		return keyAlgorithm;
	}

	/**
	 * Builds the name from a digest prefix plus a key suffix. For example, SHA3_256withECDSA maps
	 * to "SHA3-256with" plus "ECDSA", giving "SHA3-256withECDSA". SHA256withRSAEncryption gives
	 * "SHA256with" plus "RSAEncryption".
	 */
	public final String getJavaName() {
		String javaName = "";
		
		switch (digestAlgo) {
			case SHA1:
				javaName = "SHA1with";
				break;
	
			case SHA224:
				javaName = "SHA224with";
				break;
	
			case SHA256:
				javaName = "SHA256with";
				break;
	
			case SHA384:
				javaName = "SHA384with";
				break;
	
			case SHA512:
				javaName = "SHA512with";
				break;
	
			case SHA3_224:
				javaName = "SHA3-224with";
				break;
	
			case SHA3_256:
				javaName = "SHA3-256with";
				break;
	
			case SHA3_384:
				javaName = "SHA3-384with";
				break;
	
			case SHA3_512:
				javaName = "SHA3-512with";
				break;
				
			default:
				break;
		}

		// A digest that no case above matches falls back to its enum constant name, followed by
		// "with".
		if(javaName.isEmpty()) {
			javaName = digestAlgo.name()+"with";
		}
		
		// Only "RSA", in any case, gets the "RSAEncryption" suffix; every other key family, "EC"
		// included, gets "ECDSA".
		if (keyAlgorithm.equalsIgnoreCase("RSA")) {
			javaName += "RSAEncryption";
		} else {
			javaName += "ECDSA";
		}
		return javaName;
	}

	public final String getOid() {
		return this.oid;
	}

	/**
	 * Returns the stored URI, which is empty for the eight SHA3 constants.
	 */
	public final String getXadesName() {
		return xadesUri;
	}

	public final DigestAlgorithm getDigestAlgo() {
		return digestAlgo;
	}
}
