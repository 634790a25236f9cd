/*
 * Builds enveloping XML signatures in memory with the JDK DOM signature API, serializes them and
 * checks what SignedXMLEnvelope reads back from the bytes: signer names, ids, certificates, XAdES
 * signing time, algorithms, references, verification results, signature time-stamps and
 * countersignatures. The @BeforeAll method makes one CA and three certificates it issues, kept in
 * static fields that sign, twoSigners and timeStamp all read, so it has to run before any of them.
 * Each test builds its own Document through sign, may edit the DOM or the serialized text, and
 * hands the bytes to parse.
 */
package it.sellatec.ellips.capi.xml.parser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import testutil.TestPki;

/**
 * XML files signed here with the JDK's XML signature API: enveloping signatures over a ds:Object,
 * XAdES-BES with SigningTime and SigningCertificateV2 when a certificate digest is asked for.
 */
class SignedXMLEnvelopeTest {

	/**
	 * Namespace of every element made by add and of the xades prefix declared in sign; the tests
	 * expect SigningTime, SigningCertificateV2 and SignatureTimeStamp to be found under it.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * Written as it is into every SigningTime and compared as a string with getSigningTime, so the
	 * test expects the text back unchanged, not reformatted.
	 */
	private static final String SIGNING_TIME = "2024-05-06T07:08:09Z";
	/**
	 * Set once in pki. sign picks ECDSA-SHA384 for ecKeys and RSA-SHA256 for rsaKeys from the key
	 * algorithm, and tsaKeys only sign time-stamp tokens.
	 */
	private static KeyPair caKeys, rsaKeys, ecKeys, tsaKeys;
	private static X509Certificate ca, rsaCert, ecCert, tsaCert;

	/**
	 * The leaf certificates are valid from a day ago for thirty days, so the current time falls
	 * inside their validity. Only the TSA certificate gets a critical extended key usage of
	 * timeStamping, which the BouncyCastle TimeStampTokenGenerator demands of its signing
	 * certificate.
	 */
	@BeforeAll
	static void pki() throws Exception {
		caKeys = TestPki.rsaKeyPair();
		ca = TestPki.rootCa("CN=XML CA", caKeys);
		rsaKeys = TestPki.rsaKeyPair();
		rsaCert = TestPki.issue("CN=RSA Signer", rsaKeys.getPublic(), ca, caKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, null);
		ecKeys = TestPki.ecKeyPair();
		ecCert = TestPki.issue("CN=EC Signer", ecKeys.getPublic(), ca, caKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, null);
		tsaKeys = TestPki.rsaKeyPair();
		tsaCert = TestPki.issue("CN=TSA", tsaKeys.getPublic(), ca, caKeys.getPrivate(), TestPki.daysFromNow(-1),
				TestPki.daysFromNow(30), false, builder -> builder.addExtension(Extension.extendedKeyUsage, true,
						new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
	}

	/**
	 * Indexes follow document order from twoSigners: 0 is RSA with a SHA-256 certificate digest, 1
	 * is EC with SHA-384. Every reference digest is SHA-256, yet signer 1 reports SHA384, so
	 * getSignerDigestAlg is expected to come from the SignatureMethod. getCertificates(0) expects
	 * the KeyInfo order, leaf then CA, as sign writes it. Reference 0 is the data object and
	 * reference 1 the SignedProperties one, which is why the Type is checked on index 1.
	 */
	@Test
	void readsSignersCertificatesSigningTimeAlgorithmsAndReferences() throws Exception {
		SignedXMLEnvelope envelope = parse(twoSigners());

		assertArrayEquals(new String[] { dn(rsaCert), dn(ecCert) }, envelope.listSigners());
		assertArrayEquals(new String[] { "sig0", "sig1" }, envelope.listSignersId());
		assertArrayEquals(new String[] { b64(rsaCert.getEncoded()), b64(ecCert.getEncoded()) },
				envelope.listCertificates());
		assertEquals(b64(ecCert.getEncoded()), envelope.getSignerCertificate(1));
		assertEquals(List.of(rsaCert, ca), envelope.getCertificates(0));
		assertEquals(SIGNING_TIME, envelope.getSigningTime(0));
		assertTrue(envelope.hasSigningCertificate(1));
		assertEquals("SHA256", envelope.getSignerDigestAlg(0));
		assertEquals("RSA-SHA256", envelope.getSignerEncDigestAlg(0));
		assertEquals("RSA", envelope.getSignerEncryptionAlg(0));
		assertEquals("SHA384", envelope.getSignerDigestAlg(1));
		assertEquals("ECDSA", envelope.getSignerEncryptionAlg(1));
		assertEquals(2, envelope.getNumReference(1));
		assertEquals("#sig1-data", envelope.getReferenceInfo(1, 0).getURI());
		assertEquals("http://uri.etsi.org/01903#SignedProperties", envelope.getReferenceInfo(1, 1).getType());
	}

	@Test
	void verifiesIntactSignersAndReportsTheReferenceThatFailed() throws Exception {
		// verify returns the base64 of the signer certificate when the signature, its references
		// and the SigningCertificateV2 digest all match.
		String xml = new String(twoSigners(), UTF_8);
		SignedXMLEnvelope envelope = parse(xml.getBytes(UTF_8));
		// SigningCertificateV2 digests: SHA-256 for signer 0, SHA-384 for signer 1
		assertEquals(b64(rsaCert.getEncoded()), envelope.verify(0));
		assertEquals(b64(ecCert.getEncoded()), envelope.verify(1));

		// Only sig0's data object text changes, so the test expects verify(0) to fail with code
		// 3010, reference 0 of signer 0 flagged as not verified, its SignedProperties reference
		// still verified, and signer 1, which has its own data object, to verify as before.
		SignedXMLEnvelope changed = parse(xml.replace(">data of sig0<", ">changed<").getBytes(UTF_8));
		assertEquals(3010, assertThrows(CapiException.class, () -> changed.verify(0)).getErrorCode());
		assertFalse(changed.getReferenceIsVerified(0, 0));
		assertTrue(changed.getReferenceIsVerified(0, 1));
		assertEquals(b64(ecCert.getEncoded()), changed.verify(1));

		// a SigningCertificateV2 that names another certificate
		String otherCert = xml.replace(b64(digest("SHA-256", rsaCert.getEncoded())),
				b64(digest("SHA-256", ca.getEncoded())));
		// The replace swaps signer 0's CertDigest value for the SHA-256 digest of the CA
		// certificate, and the test expects verify(0) to fail with code 50010.
		assertEquals(50010, assertThrows(CapiException.class, () -> parse(otherCert.getBytes(UTF_8)).verify(0))
				.getErrorCode());
	}

	/**
	 * The root's xmlns:x is in scope for SignatureValue, so inclusive canonicalization copies it
	 * into the canonical form while exclusive canonicalization drops it. The two expected byte
	 * strings built below differ only in that declaration.
	 */
	@Test
	void returnsTheSignatureTimeStampOfTheSignatureValue() throws Exception {
		Document document = newDocument();
		document.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:x", "urn:x");
		Element signature = sign(document.getDocumentElement(), "sig0", null, rsaKeys, rsaCert, "SHA-256");
		// the SignatureValue element in canonical form (C14N 1.1), which the time-stamp covers
		Node signatureValue = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
		// Any carriage return in the base64 text is written as &#xD; in canonical form. The
		// closing tag is appended here, so value is the common tail of both expected byte strings.
		String value = signatureValue.getTextContent().replace("\r", "&#xD;") + "</ds:SignatureValue>";
		byte[] canonical = ("<ds:SignatureValue xmlns:ds=\"" + XMLSignature.XMLNS + "\" xmlns:x=\"urn:x\" Id=\"sig0-sv\">"
				+ value).getBytes(UTF_8);
		// QualifyingProperties exists because sign was given a certificate digest. The unsigned
		// branch is added after signing, outside every signed reference, so no reference digest
		// changes.
		Element unsigned = add(add(document.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0),
				"UnsignedProperties"), "UnsignedSignatureProperties");
		// A whole number of seconds, so it survives the seconds resolution of the token and
		// getDate can be compared with equals.
		Date time = new Date(1_700_000_000_000L);
		// Token 0 covers the inclusive canonical SignatureValue and token 1 covers unrelated
		// bytes; the order of the SignatureTimeStamp elements gives the indexes asserted below.
		add(add(unsigned, "SignatureTimeStamp"), "EncapsulatedTimeStamp").setTextContent(timeStamp(canonical, time));
		add(add(unsigned, "SignatureTimeStamp"), "EncapsulatedTimeStamp")
				.setTextContent(timeStamp("other data".getBytes(UTF_8), time));
		// one that names exclusive canonicalization, which leaves out the unused namespace
		Element exclusive = add(unsigned, "SignatureTimeStamp");
		((Element) exclusive.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:CanonicalizationMethod")))
				.setAttribute("Algorithm", CanonicalizationMethod.EXCLUSIVE);
		// Token 2 covers the form without xmlns:x, so its check at index 2 depends on the
		// ds:CanonicalizationMethod child naming exclusive canonicalization.
		add(exclusive, "EncapsulatedTimeStamp").setTextContent(timeStamp(("<ds:SignatureValue xmlns:ds=\"" + XMLSignature.XMLNS
				+ "\" Id=\"sig0-sv\">" + value).getBytes(UTF_8), time));

		// All three elements are counted, including the one whose imprint does not match; only
		// index 1 fails, with code 50023. getSignature(0) is expected to return the inclusive
		// canonical bytes that token 0 covers.
		SignedXMLEnvelope envelope = parse(serialize(document));
		assertEquals(3, envelope.getNumSignatureTimeStamp(0));
		assertEquals(time, envelope.getSignatureTimeStamp(0, 0).getDate());
		assertEquals(time, envelope.getSignatureTimeStamp(0, 2).getDate());
		assertArrayEquals(canonical, envelope.getSignature(0));
		assertEquals(50023, assertThrows(CapiException.class, () -> envelope.getSignatureTimeStamp(0, 1))
				.getErrorCode());
	}

	/**
	 * sig0 has no XAdES properties. getCounterSignature returns an object even before any
	 * countersignature exists, and its counterSignatureElem is where sign appends one whose single
	 * reference, #sig0-sv, covers the original SignatureValue by its Id. setCounterSignature
	 * stores it back into the envelope.
	 */
	@Test
	void addsACountersignatureThatIsReadBack() throws Exception {
		Document document = newDocument();
		sign(document.getDocumentElement(), "sig0", null, rsaKeys, rsaCert, null);
		SignedXMLEnvelope envelope = parse(serialize(document));
		assertFalse(envelope.hasCounterSignature(0));

		CounterSignedXMLEnvelope counterSignature = envelope.getCounterSignature(0);
		sign(counterSignature.counterSignatureElem, "cs0", "#sig0-sv", ecKeys, ecCert, null);
		envelope.setCounterSignature(0, counterSignature);
		assertTrue(envelope.hasCounterSignature(0));

		// The raw bytes of signature 0 have to parse as a full envelope again, sig0 still
		// verifying with the countersignature added and the countersignature verifying against the
		// EC certificate.
		SignedXMLEnvelope reread = parse(envelope.getRawSignature(0));
		assertEquals(b64(rsaCert.getEncoded()), reread.verify(0));
		assertTrue(reread.hasCounterSignature(0));
		CounterSignedXMLEnvelope readBack = reread.getCounterSignature(0);
		assertArrayEquals(new String[] { dn(ecCert) }, readBack.listSigners());
		assertEquals(b64(ecCert.getEncoded()), readBack.verify(0));
	}

	/**
	 * Both signatures become children of the same root, sig0 before sig1, each with its own data
	 * object, so editing one signer's data leaves the other intact.
	 */
	private static byte[] twoSigners() throws Exception {
		Document document = newDocument();
		sign(document.getDocumentElement(), "sig0", null, rsaKeys, rsaCert, "SHA-256");
		sign(document.getDocumentElement(), "sig1", null, ecKeys, ecCert, "SHA-384");
		return serialize(document);
	}

	/**
	 * Appends to parent a signature with Id id (its SignatureValue has Id id-sv) over referenceUri,
	 * or else over a ds:Object id-data that it holds; with certDigest (a JCA digest name) it is
	 * XAdES-BES.
	 */
	private static Element sign(Node parent, String id, String referenceUri, KeyPair keys, X509Certificate cert,
			String certDigest) throws Exception {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		Document document = parent.getOwnerDocument();
		// Every reference uses SHA-256 whatever certDigest is; certDigest only picks the algorithm
		// of the certificate digest inside SigningCertificateV2.
		DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
		List<XMLObject> objects = new ArrayList<>();
		if (referenceUri == null) {
			// The element has no namespace, and its text is the string the verify test replaces to
			// break a reference.
			Element data = document.createElementNS(null, "data");
			data.setTextContent("data of " + id);
			// The Id on the ds:Object is what the same-document reference #id-data resolves to.
			objects.add(factory.newXMLObject(List.of(new DOMStructure(data)), id + "-data", null, null));
			referenceUri = "#" + id + "-data";
		}
		List<Reference> references = new ArrayList<>(List.of(factory.newReference(referenceUri, sha256)));
		Element signedProperties = null;
		if (certDigest != null) {
			// The prefix is declared as an attribute because createElementNS adds no declaration,
			// and the SignedProperties digest computed while signing has to match the one computed
			// from the serialized text.
			Element qualifying = document.createElementNS(XADES, "xades:QualifyingProperties");
			qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
			// Target points back at the Signature element through its Id.
			qualifying.setAttribute("Target", "#" + id);
			signedProperties = add(qualifying, "SignedProperties");
			// The Id id-sp is the target of the second reference added below.
			signedProperties.setAttribute("Id", id + "-sp");
			Element properties = add(signedProperties, "SignedSignatureProperties");
			add(properties, "SigningTime").setTextContent(SIGNING_TIME);
			Element digest = add(add(add(properties, "SigningCertificateV2"), "Cert"), "CertDigest");
			Element method = (Element) digest.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:DigestMethod"));
			// The algorithm URI is SHA-256 for the name SHA-256 and the SHA-384 URI for any other
			// name, so callers pass only these two.
			method.setAttribute("Algorithm", certDigest.equals("SHA-256") ? DigestMethod.SHA256
					: "http://www.w3.org/2001/04/xmldsig-more#sha384");
			digest.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:DigestValue"))
					.setTextContent(b64(digest(certDigest, cert.getEncoded())));
			// This object has no Id; only the SignedProperties inside it is referenced.
			objects.add(factory.newXMLObject(List.of(new DOMStructure(qualifying)), null, null, null));
			// The Type URI marks the reference as covering XAdES signed properties; the read test
			// checks it on reference index 1.
			references.add(factory.newReference("#" + id + "-sp", sha256, null,
					"http://uri.etsi.org/01903#SignedProperties", null));
		}
		KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
		// Inclusive canonicalization of SignedInfo; KeyInfo carries the signer certificate, then
		// the CA. The last two arguments set the Signature Id and the SignatureValue Id id-sv that
		// time-stamps and countersignatures refer to.
		XMLSignature signature = factory.newXMLSignature(factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(keys.getPrivate().getAlgorithm().equals("EC") ? SignatureMethod.ECDSA_SHA384
						: SignatureMethod.RSA_SHA256, null),
				references), keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(cert, ca)))), objects, id,
				id + "-sv");
		// Signing appends the Signature as the last child of parent, which is why the method
		// returns parent.getLastChild().
		DOMSignContext context = new DOMSignContext(keys.getPrivate(), parent);
		context.setDefaultNamespacePrefix("ds");
		// Registers Id as an ID attribute so #id-sp resolves while signing; this DOM has no DTD or
		// schema that could declare it.
		if (signedProperties != null)
			context.setIdAttributeNS(signedProperties, null, "Id");
		signature.sign(context);
		return (Element) parent.getLastChild();
	}

	/**
	 * Makes a time-stamp token with BouncyCastle, with no TSA server, over the SHA-256 digest of
	 * data, with serial 1 and the given time, signed SHA256withRSA by the TSA key, and returns it
	 * base64 encoded for EncapsulatedTimeStamp.
	 */
	private static String timeStamp(byte[] data, Date time) throws Exception {
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		return b64(generator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256,
				digest("SHA-256", data)), BigInteger.ONE, time).getEncoded());
	}

	/**
	 * Every element made here is in the XAdES namespace with the xades prefix, which is bound by
	 * the xmlns:xades declaration sign puts on QualifyingProperties.
	 */
	private static Element add(Node parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XADES, "xades:" + name));
	}

	private static Document newDocument() throws Exception {
		// Namespace awareness is needed for createElementNS and the getElementsByTagNameNS
		// lookups; the root element doc has no namespace.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().newDocument();
		document.appendChild(document.createElementNS(null, "doc"));
		return document;
	}

	private static byte[] serialize(Document document) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * Each call reads the bytes through a new stream handler, so every envelope is built from its
	 * own bytes.
	 */
	private static SignedXMLEnvelope parse(byte[] xml) throws Exception {
		return new SignedXMLEnvelope(new StreamInputHandler(new ByteArrayInputStream(xml)));
	}

	private static byte[] digest(String algorithm, byte[] data) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * The subject name as X500Principal.toString prints it, the form listSigners is expected to
	 * return.
	 */
	private static String dn(X509Certificate cert) {
		return cert.getSubjectX500Principal().toString();
	}
}
