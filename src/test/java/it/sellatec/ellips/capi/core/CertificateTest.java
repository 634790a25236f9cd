/*
 * Tests Certificate against certificates built in memory by TestPki. The first test issues one
 * leaf with known extensions and checks that DER, PEM and bare base64 inputs give equal objects
 * and that every field reads back as expected. The second test checks how certificate type is
 * classified and how signatures are verified and rejected.
 */
package it.sellatec.ellips.capi.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.junit.jupiter.api.Test;

import testutil.TestPki;

class CertificateTest {

	@Test
	void readsTheFieldsOfATestCertificate() throws Exception {
		KeyPair caKeys = TestPki.rsaKeyPair();
		X509Certificate ca = TestPki.rootCa("CN=Test CA,O=Test,C=IT", caKeys);
		// End-entity leaf with an EC key under an RSA root, valid from yesterday for 30 days. The
		// lambda adds the AIA and CRL addresses, a client-auth extended key usage and a QC
		// compliance statement, so each getter below has a known value to return.
		X509Certificate x509 = TestPki.issue("CN=Mario Rossi,O=Test,C=IT", TestPki.ecKeyPair().getPublic(), ca,
				caKeys.getPrivate(), TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, builder -> {
					TestPki.addresses("http://127.0.0.1/ca.cer", "http://127.0.0.1/ocsp", "http://127.0.0.1/ca.crl")
							.add(builder);
					builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
					builder.addExtension(Extension.qCStatements, false,
							new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
				});
		// Wraps the DER in PEM armour, with MIME base64 line breaks, to check that the constructor
		// also accepts PEM text.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(x509.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";

		Certificate cert = new Certificate(x509.getEncoded());
		Certificate issuer = new Certificate(ca);

		// The PEM, bare base64 and DER inputs must all give an equal Certificate.
		assertEquals(cert, new Certificate(pem.getBytes(StandardCharsets.US_ASCII)));
		assertEquals(cert, new Certificate(new String(Util.base64Encode(x509.getEncoded())).getBytes()));
		// The subject was given as "CN=Mario Rossi,O=Test,C=IT" and is expected back in the
		// reverse order, "C=IT, O=Test, CN=Mario Rossi".
		assertEquals("C=IT, O=Test, CN=Mario Rossi", cert.getSubjectDN());
		assertEquals(issuer.getSubjectDN(), cert.getIssuerDN());
		assertEquals("Mario Rossi", cert.getName());
		assertEquals("Test CA", cert.getIssuerCommonName());
		assertEquals(x509.getSerialNumber(), cert.getSerialNumber());
		// The leaf's authority key identifier must equal the CA's subject key identifier, which is
		// how the two are linked.
		assertArrayEquals(issuer.getSubjectKeyIdentifier(), cert.getAuthorityKeyIdentifier());
		assertEquals(3, cert.getKeyUsage());
		assertEquals(96, issuer.getKeyUsage());
		assertTrue(cert.isCritical(Extension.keyUsage.getId()));
		assertFalse(cert.isCritical(Extension.extendedKeyUsage.getId()));
		assertTrue(cert.isCNSAuthentication());
		// With no extended key usage present, the result is an empty array rather than null.
		assertEquals(0, issuer.getExtendedKeyUsage().length);
		assertEquals("http://127.0.0.1/ca.cer", cert.getCaIssuer());
		// A missing AIA address gives null here, whereas a missing CRL address gives an empty
		// array two lines below.
		assertNull(issuer.getCaIssuer());
		assertArrayEquals(new String[] {"http://127.0.0.1/ca.crl"}, cert.getCdpURLs());
		assertEquals(0, issuer.getCdpURLs().length);
		// True only for the leaf, the one certificate given the QC compliance statement.
		assertTrue(cert.isCompliant());
		assertFalse(issuer.isCompliant());
		// The EC key reports 256 bits and the RSA CA 2048, the sizes TestPki generates.
		assertEquals(256, cert.getKeyLength());
		assertEquals(2048, issuer.getKeyLength());
	}

	@Test
	void typeAndSignatureFollowTheIssuer() throws Exception {
		KeyPair caKeys = TestPki.rsaKeyPair();
		KeyPair otherKeys = TestPki.rsaKeyPair();
		X509Certificate ca = TestPki.rootCa("CN=Test CA", caKeys);
		Certificate root = new Certificate(ca);
		// Intermediate, leaf and self-signed certificates all share one key, so their types can
		// only come from the CA flag and the issuer, not from the key.
		Certificate intermediate = new Certificate(TestPki.issue("CN=Sub CA", otherKeys.getPublic(), ca,
				caKeys.getPrivate(), TestPki.daysFromNow(-1), TestPki.daysFromNow(30), true, null));
		Certificate leaf = new Certificate(TestPki.issue("CN=Leaf", otherKeys.getPublic(), ca, caKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, null));
		// No issuer and signed by its own key, yet classed as SELFSIGNED rather than ROOT_CA
		// because it lacks the CA flag.
		Certificate selfSigned = new Certificate(TestPki.issue("CN=Self", otherKeys.getPublic(), null,
				otherKeys.getPrivate(), TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, null));
		// names the CA as issuer, but is signed by another key
		Certificate forged = new Certificate(TestPki.issue("CN=Forged", otherKeys.getPublic(), ca,
				otherKeys.getPrivate(), TestPki.daysFromNow(-1), TestPki.daysFromNow(30), true, null));

		assertEquals(CertificateType.ROOT_CA, root.getCertificateType());
		assertEquals(CertificateType.INTERMEDIATE_CA, intermediate.getCertificateType());
		assertEquals(CertificateType.END_ENTITY, leaf.getCertificateType());
		assertEquals(CertificateType.SELFSIGNED, selfSigned.getCertificateType());
		// Classification ignores the signature, so the forged certificate still counts as an
		// intermediate CA.
		assertEquals(CertificateType.INTERMEDIATE_CA, forged.getCertificateType());

		// Passes without throwing because the root's key produced the leaf's signature.
		leaf.verify(root);
		assertFalse(leaf.isAltered(root));
		// isAltered reports true when the named issuer's key does not verify the signature.
		assertTrue(forged.isAltered(root));
		// Verifying against a certificate whose key did not sign the leaf fails with error code
		// 3010.
		assertEquals(3010, assertThrows(CapiException.class, () -> leaf.verify(selfSigned)).getErrorCode());
		assertThrows(CapiException.class, () -> new Certificate("not a certificate".getBytes()));
		// Even a few bytes that do not make up a certificate must be rejected with CapiException.
		assertThrows(CapiException.class, () -> new Certificate(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01}));
	}
}
