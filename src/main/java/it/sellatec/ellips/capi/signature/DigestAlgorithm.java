/*
 * Maps each supported digest algorithm to the names and identifiers it has in different signature
 * formats, so callers can go from a Java algorithm name, a CAdES OID or a XAdES/JAdES URI to one
 * constant and back. Each constant holds a display name returned by toString, a CAdES OID taken
 * from Bouncy Castle constants, a XAdES URI that is null for three of them, and a recommendation
 * level read by isRecommended and isForbidden. The static lookups return null when nothing
 * matches, and each one uses switch or equals on its argument, so a null argument throws
 * NullPointerException.
 */
package it.sellatec.ellips.capi.signature;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Digest algorithms encountered in signatures
 *
 */
public enum DigestAlgorithm {
	/**
	 * The lookup methods test each constant explicitly rather than looping over values(), so a new
	 * constant must also be added to every relevant lookup or it will never be returned from them.
	 */
	MD5("MD5", CMSSignedDataGenerator.DIGEST_MD5, "http://www.w3.org/2001/04/xmldsig-more#md5", Recommendation.NOT_RECOMMENDED),
	SHA1("SHA1", CMSSignedDataGenerator.DIGEST_SHA1, "http://www.w3.org/2000/09/xmldsig#sha1", Recommendation.NOT_RECOMMENDED),
	SHA224("SHA-224", CMSSignedDataGenerator.DIGEST_SHA224, "http://www.w3.org/2001/04/xmldsig-more#sha224", Recommendation.NOT_RECOMMENDED),
	SHA256("SHA-256", CMSSignedDataGenerator.DIGEST_SHA256, "http://www.w3.org/2001/04/xmlenc#sha256", Recommendation.RECOMMENDED),
	SHA384("SHA-384", CMSSignedDataGenerator.DIGEST_SHA384, "http://www.w3.org/2001/04/xmldsig-more#sha384", Recommendation.RECOMMENDED),
	SHA512("SHA-512", CMSSignedDataGenerator.DIGEST_SHA512, "http://www.w3.org/2001/04/xmlenc#sha512", Recommendation.RECOMMENDED),
	SHA3_224("SHA3-224", NISTObjectIdentifiers.id_sha3_224.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-224", Recommendation.NOT_RECOMMENDED),
	SHA3_256("SHA3-256", NISTObjectIdentifiers.id_sha3_256.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-256", Recommendation.RECOMMENDED),
	SHA3_384("SHA3-384", NISTObjectIdentifiers.id_sha3_384.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-384", Recommendation.RECOMMENDED),
	SHA3_512("SHA3-512", NISTObjectIdentifiers.id_sha3_512.getId(), "http://www.w3.org/2007/05/xmldsig-more#sha3-512", Recommendation.RECOMMENDED),
	/**
	 * RIPEMD128, RIPEMD256 and GOST3411 have no XAdES URI, so getXadesID returns null for them and
	 * neither valueFromXadesId nor valueFromJadesId can return them.
	 */
	RIPEMD128("RIPEMD-128", CMSSignedDataGenerator.DIGEST_RIPEMD128, null, Recommendation.NOT_RECOMMENDED),
	RIPEMD160("RIPEMD-160", CMSSignedDataGenerator.DIGEST_RIPEMD160, "http://www.w3.org/2001/04/xmlenc#ripemd160", Recommendation.NOT_RECOMMENDED),
	RIPEMD256("RIPEMD-256", CMSSignedDataGenerator.DIGEST_RIPEMD256, null, Recommendation.NOT_RECOMMENDED),
	GOST3411("GOST3411", CMSSignedDataGenerator.DIGEST_GOST3411, null, Recommendation.NOT_RECOMMENDED);

	/**
	 * No constant is built with FORBIDDEN, so isForbidden returns false for every constant as the
	 * table stands; outside this enum the level is seen only through the two boolean methods.
	 */
	enum Recommendation {
		RECOMMENDED,
		NOT_RECOMMENDED,
		FORBIDDEN
	}

	private String displayName = null;
	private String cadesId = null;
	private String xadesId = null;
	private Recommendation recommendation = null;

	private DigestAlgorithm(String displayName, String cadesId,
			String xadesId, Recommendation recommendation) {
		this.displayName = displayName;
		this.cadesId = cadesId;
		this.xadesId = xadesId;
		this.recommendation = recommendation;
	}
	
	/**
	 * @return the internal, cades OID
	 */
	public final String getId() {
		// valueFromCadesId compares against the same strings, so valueFromCadesId(x.getId())
		// returns x for each of the 14 constants.
		return cadesId;
	}
	
	@Override
	public final String toString() {
		// The display name is also accepted by valueFromJavaName, e.g. SHA256 prints SHA-256,
		// which maps back to SHA256; this round trip holds for every constant.
		return displayName;
	}
	
	/**
	 * 
	 * @return the xades id of this digest algorithm
	 */
	public final String getXadesID() {
		return xadesId;
	}
	
	/**
	 * 
	 * @return true if current recommendations consider it safe to use
	 *         this {@link DigestAlgorithm}
	 */
	public final boolean isRecommended() {
		// The null check only guards the field's type; every constant passes a non-null level, so
		// this is true exactly for constants marked RECOMMENDED, e.g. SHA256 but not SHA224.
		if (recommendation != null && recommendation.equals(Recommendation.RECOMMENDED))
			return true;
		else
			return false;
	}

	/**
	 * 
	 * @return true if current recommendations forbid to use
	 *         this {@link DigestAlgorithm}
	 */
	public final boolean isForbidden() {
		if (recommendation != null && recommendation.equals(Recommendation.FORBIDDEN))
			return true;
		else
			return false;
	}


	/**
	 * @param algoName The name of digest algorithm, as recognised by Java
	 * @return null if not recognized
	 */
	public static DigestAlgorithm valueFromJavaName(String algoName) {
		// Matching is exact and case-sensitive, so sha-256 returns null; SHA-1 and SHA-2 names
		// accept both hyphenated and bare forms, while SHA3, RIPEMD and GOST names accept only the
		// form written here.
		switch (algoName) {
		case "MD5":
			return DigestAlgorithm.MD5;
		case "SHA1":
		case "SHA-1":
			return DigestAlgorithm.SHA1;
		case "SHA224":
		case "SHA-224":
			return DigestAlgorithm.SHA224;
		case "SHA256":
		case "SHA-256":
			return DigestAlgorithm.SHA256;
		case "SHA384":
		case "SHA-384":
			return DigestAlgorithm.SHA384;
		case "SHA512":
		case "SHA-512":
			return DigestAlgorithm.SHA512;
		case "SHA3-224":
			return DigestAlgorithm.SHA3_224;
		case "SHA3-256":
			return DigestAlgorithm.SHA3_256;
		case "SHA3-384":
			return DigestAlgorithm.SHA3_384;
		case "SHA3-512":
			return DigestAlgorithm.SHA3_512;
		case "RIPEMD-128":
			return DigestAlgorithm.RIPEMD128;
		case "RIPEMD-160":
			return DigestAlgorithm.RIPEMD160;
		case "RIPEMD-256":
			return DigestAlgorithm.RIPEMD256;
		case "GOST3411":
			return DigestAlgorithm.GOST3411;
		default:
			return null;
		}
	}

	/**
	 * @param xadesId The XAdES id of digest algorithm
	 * @return null if not recognized
	 */
	public static DigestAlgorithm valueFromXadesId(String xadesId) {
		// Reading each constant's own URI keeps this in step with the constructor values; the
		// eleven constants with a URI are all covered.
		if (xadesId.equals(DigestAlgorithm.MD5.xadesId))
			return DigestAlgorithm.MD5;
		if (xadesId.equals(DigestAlgorithm.SHA1.xadesId))
			return DigestAlgorithm.SHA1;
		if (xadesId.equals(DigestAlgorithm.SHA224.xadesId))
			return DigestAlgorithm.SHA224;
		if (xadesId.equals(DigestAlgorithm.SHA256.xadesId))
			return DigestAlgorithm.SHA256;
		if (xadesId.equals(DigestAlgorithm.SHA384.xadesId))
			return DigestAlgorithm.SHA384;
		if (xadesId.equals(DigestAlgorithm.SHA512.xadesId))
			return DigestAlgorithm.SHA512;
		if (xadesId.equals(DigestAlgorithm.RIPEMD160.xadesId))
			return DigestAlgorithm.RIPEMD160;
		if (xadesId.equals(DigestAlgorithm.SHA3_224.xadesId))
			return DigestAlgorithm.SHA3_224;
		if (xadesId.equals(DigestAlgorithm.SHA3_256.xadesId))
			return DigestAlgorithm.SHA3_256;
		if (xadesId.equals(DigestAlgorithm.SHA3_384.xadesId))
			return DigestAlgorithm.SHA3_384;
		if (xadesId.equals(DigestAlgorithm.SHA3_512.xadesId))
			return DigestAlgorithm.SHA3_512;
		return null;
	}

	/**
	 * @param cadesId The Cades id of digest algorithm
	 * @return null if not recognized
	 */
	public static DigestAlgorithm valueFromCadesId(String cadesId) {
		// Covers all 14 constants, using the same Bouncy Castle constants and NIST identifiers
		// that the constructor stores.
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_MD5))
			return DigestAlgorithm.MD5;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_SHA1))
			return DigestAlgorithm.SHA1;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_SHA224))
			return DigestAlgorithm.SHA224;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_SHA256))
			return DigestAlgorithm.SHA256;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_SHA384))
			return DigestAlgorithm.SHA384;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_SHA512))
			return DigestAlgorithm.SHA512;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_RIPEMD128))
			return DigestAlgorithm.RIPEMD128;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_RIPEMD160))
			return DigestAlgorithm.RIPEMD160;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_RIPEMD256))
			return DigestAlgorithm.RIPEMD256;
		if (cadesId.equals(CMSSignedDataGenerator.DIGEST_GOST3411))
			return DigestAlgorithm.GOST3411;
		if (cadesId.equals(NISTObjectIdentifiers.id_sha3_224.getId()))
			return DigestAlgorithm.SHA3_224;
		if (cadesId.equals(NISTObjectIdentifiers.id_sha3_256.getId()))
			return DigestAlgorithm.SHA3_256;
		if (cadesId.equals(NISTObjectIdentifiers.id_sha3_384.getId()))
			return DigestAlgorithm.SHA3_384;
		if (cadesId.equals(NISTObjectIdentifiers.id_sha3_512.getId()))
			return DigestAlgorithm.SHA3_512;

		return null;
	}


	/**
	 * @param jadesId The JAdES id of digest algorithm
	 * @return null if not recognized
	 */
	public static DigestAlgorithm valueFromJadesId(String jadesId) {
		// Uses the XAdES URIs as JAdES identifiers, so for every input it returns the same
		// constant as valueFromXadesId.
		if (jadesId.equals(DigestAlgorithm.MD5.xadesId))
			return DigestAlgorithm.MD5;
		if (jadesId.equals(DigestAlgorithm.SHA1.xadesId))
			return DigestAlgorithm.SHA1;
		if (jadesId.equals(DigestAlgorithm.SHA224.xadesId))
			return DigestAlgorithm.SHA224;
		if (jadesId.equals(DigestAlgorithm.SHA256.xadesId))
			return DigestAlgorithm.SHA256;
		if (jadesId.equals(DigestAlgorithm.SHA384.xadesId))
			return DigestAlgorithm.SHA384;
		if (jadesId.equals(DigestAlgorithm.SHA512.xadesId))
			return DigestAlgorithm.SHA512;
		if (jadesId.equals(DigestAlgorithm.RIPEMD160.xadesId))
			return DigestAlgorithm.RIPEMD160;
		if (jadesId.equals(DigestAlgorithm.SHA3_224.xadesId))
			return DigestAlgorithm.SHA3_224;
		if (jadesId.equals(DigestAlgorithm.SHA3_256.xadesId))
			return DigestAlgorithm.SHA3_256;
		if (jadesId.equals(DigestAlgorithm.SHA3_384.xadesId))
			return DigestAlgorithm.SHA3_384;
		if (jadesId.equals(DigestAlgorithm.SHA3_512.xadesId))
			return DigestAlgorithm.SHA3_512;
		return null;
	}
}
