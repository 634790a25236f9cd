/*
 * Checks the four lookups of DigestAlgorithm (by Java algorithm name, XML signature URI, CMS OID
 * and JAdES id), first on fixed values and then by a round trip over every constant.
 */
package it.sellatec.ellips.capi.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.junit.jupiter.api.Test;

class DigestAlgorithmTest {

	@Test
	void looksUpByJavaNameXadesCadesAndJadesId() {
		assertEquals(DigestAlgorithm.SHA256, DigestAlgorithm.valueFromJavaName("SHA-256"));
		// Both "SHA-256" and "SHA256" resolve to SHA256, so the name lookup accepts the spelling
		// with and without the hyphen.
		assertEquals(DigestAlgorithm.SHA256, DigestAlgorithm.valueFromJavaName("SHA256"));
		assertEquals(DigestAlgorithm.SHA3_512, DigestAlgorithm.valueFromJavaName("SHA3-512"));
		// An unknown name gives null, not an exception; the URI and OID lookups below behave the
		// same way on unknown input.
		assertNull(DigestAlgorithm.valueFromJavaName("SHA-999"));

		assertEquals(DigestAlgorithm.MD5, DigestAlgorithm.valueFromXadesId("http://www.w3.org/2001/04/xmldsig-more#md5"));
		assertEquals(DigestAlgorithm.SHA1, DigestAlgorithm.valueFromXadesId("http://www.w3.org/2000/09/xmldsig#sha1"));
		assertEquals(DigestAlgorithm.SHA256, DigestAlgorithm.valueFromXadesId("http://www.w3.org/2001/04/xmlenc#sha256"));
		assertEquals(DigestAlgorithm.SHA512, DigestAlgorithm.valueFromXadesId("http://www.w3.org/2001/04/xmlenc#sha512"));
		assertEquals(DigestAlgorithm.SHA3_256,
				DigestAlgorithm.valueFromXadesId("http://www.w3.org/2007/05/xmldsig-more#sha3-256"));
		assertNull(DigestAlgorithm.valueFromXadesId("urn:unknown"));

		assertEquals(DigestAlgorithm.SHA1, DigestAlgorithm.valueFromCadesId(OIWObjectIdentifiers.idSHA1.getId()));
		assertEquals(DigestAlgorithm.SHA256, DigestAlgorithm.valueFromCadesId(NISTObjectIdentifiers.id_sha256.getId()));
		assertEquals(DigestAlgorithm.SHA3_384, DigestAlgorithm.valueFromCadesId(NISTObjectIdentifiers.id_sha3_384.getId()));
		assertNull(DigestAlgorithm.valueFromCadesId("1.2.3.4"));

		assertEquals(DigestAlgorithm.SHA512, DigestAlgorithm.valueFromJadesId("http://www.w3.org/2001/04/xmlenc#sha512"));
		// The JAdES lookup takes the same URIs as the XML lookup, and a short form such as "S256"
		// is not recognised.
		assertNull(DigestAlgorithm.valueFromJadesId("S256"));

		// every constant is found again under its own ids
		for (DigestAlgorithm digest : DigestAlgorithm.values()) {
			// A constant's toString is a key the name lookup accepts, and getId is the OID the CMS
			// lookup accepts.
			assertEquals(digest, DigestAlgorithm.valueFromJavaName(digest.toString()));
			assertEquals(digest, DigestAlgorithm.valueFromCadesId(digest.getId()));
			// Constants with no XML URI skip this part; for the others, the JAdES lookup must
			// resolve the very same URI.
			if (digest.getXadesID() != null) {
				assertEquals(digest, DigestAlgorithm.valueFromXadesId(digest.getXadesID()));
				assertEquals(digest, DigestAlgorithm.valueFromJadesId(digest.getXadesID()));
			}
		}
	}
}
