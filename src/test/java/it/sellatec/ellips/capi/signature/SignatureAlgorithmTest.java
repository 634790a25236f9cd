/*
 * Checks the Java names and XML URIs of SignatureAlgorithm, and that each constant's Java name and
 * OID select the same Bouncy Castle Signature implementation.
 */
package it.sellatec.ellips.capi.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class SignatureAlgorithmTest {

	@Test
	void namesJavaAlgorithmsMatchingTheirOids() throws Exception {
		assertEquals("SHA256withRSAEncryption", SignatureAlgorithm.SHA256withRSAEncryption.getJavaName());
		assertEquals("SHA3-256withRSAEncryption", SignatureAlgorithm.SHA3_256withRSAEncryption.getJavaName());
		assertEquals("SHA1withECDSA", SignatureAlgorithm.SHA1withECDSA.getJavaName());
		assertEquals("SHA3-512withECDSA", SignatureAlgorithm.SHA3_512withECDSA.getJavaName());

		assertEquals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", SignatureAlgorithm.SHA256withECDSA.getXadesName());

		// every Java name is one a JCA provider signs with, for the constant's own OID
		BouncyCastleProvider provider = new BouncyCastleProvider();
		for (SignatureAlgorithm algorithm : SignatureAlgorithm.values()) {
			// getInstance throws if the provider knows no such name or OID, and that fails the
			// test for that constant.
			Signature byName = Signature.getInstance(algorithm.getJavaName(), provider);
			Signature byOid = Signature.getInstance(algorithm.getOid(), provider);
			// Equal implementation classes show that the name and the OID denote one algorithm;
			// the constant's name labels any failure.
			assertEquals(byOid.getClass(), byName.getClass(), algorithm.name());
			// none signs with RSASSA-PSS, whose XML signature URIs end in -MGF1
			assertFalse(algorithm.getXadesName().endsWith("-MGF1"), algorithm.name());
		}
	}
}
