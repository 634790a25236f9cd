/*
 * Runs the Validator end to end against a certificate database built once for the class. It
 * validates a time-stamp response (raw, Base64 and as a bare token) against candidate documents,
 * an unsigned file, single certificates at today's date and a later one, a hand-built CAdES
 * signer, revalidation through updateValidationDate, and localized messages. The @BeforeAll method
 * issues the certificates, makes the time-stamp response over DOCUMENT and writes the database
 * into the shared temporary directory. Each test then gets its own Validator through validator(),
 * which writes a properties file pointing certdb.file at that database. Time-stamp tests pass a
 * selector whose matcher decides which candidate bytes the stamp covers.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zalmeno.validator.utils.ValidatedDocumentUtils.hasMessage;

import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.sqllite.SqlLiteCertDb;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;
import zalmeno.validator.steps.ExtraStepStore;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.TestPki;

/**
 * The validator's jobs on a certificate database the test makes: a root CA trusted as a qualified
 * service, valid for 100 days, with a time-stamping authority and a qualified signer (with a key
 * shorter than ETSI recommends) under it.
 */
class ValidatorTest {

	/**
	 * The time-stamp imprint is the SHA-256 of these bytes, so a selector must offer them for the
	 * stamp to count as intact.
	 */
	static final byte[] DOCUMENT = "the stamped document".getBytes(StandardCharsets.UTF_8);
	static final ValidationProfile QUALIFIED = ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE;
	/**
	 * 200 days lies past the root's end at 100 days and before the signer's end at 300 days, so
	 * only the chain above the signer has expired.
	 */
	static final ValidationDate IN_200_DAYS = new ValidationDate(TestPki.daysFromNow(200), DateSource.CUSTOM);

	/**
	 * Static and shared by every test: it holds cert.cdb, written once in pki(), and the
	 * per-language properties files.
	 */
	@TempDir
	static Path dir;
	static KeyPair rootKeys;
	static X509Certificate root, tsa, signer;
	/**
	 * The DER encoding of a granted time-stamp response over DOCUMENT, signed by the TSA key.
	 */
	static byte[] tsr;

	@BeforeAll
	static void pki() throws Exception {
		rootKeys = TestPki.rsaKeyPair();
		KeyPair tsaKeys = TestPki.rsaKeyPair();
		// Self-signed: the issuer certificate is null and the root's own private key signs it,
		// valid from 10 days ago to 100 days ahead.
		root = TestPki.issue("CN=Test Root", rootKeys.getPublic(), null, rootKeys.getPrivate(), TestPki.daysFromNow(-10),
				TestPki.daysFromNow(100), true, null);
		// The TSA is valid from yesterday to 50 days ahead, inside the root's window, and carries
		// a critical extended key usage limited to time stamping.
		tsa = TestPki.issue("CN=Test TSA", tsaKeys.getPublic(), root, rootKeys.getPrivate(), TestPki.daysFromNow(-1),
				TestPki.daysFromNow(50), false, b -> b.addExtension(Extension.extendedKeyUsage, true,
						new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
		// A 1024-bit RSA key is what makes the validator report
		// IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED for the signer.
		KeyPairGenerator small = KeyPairGenerator.getInstance("RSA");
		small.initialize(1024);
		// The signer outlives the root (300 against 100 days), and its QC statements claim
		// qualified compliance and a secure signature creation device, which the qualified profile
		// looks for.
		signer = TestPki.issue("CN=Test Signer", small.generateKeyPair().getPublic(), root, rootKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(300), false, b -> b.addExtension(Extension.qCStatements, false,
						new DERSequence(new QCStatement[] { new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
								new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) })));

		// Tokens are signed SHA256withRSA with the TSA key, use SHA-256 for the imprint, and carry
		// the policy OID given here.
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", tsaKeys.getPrivate(), tsa), new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(TSPAlgorithms.SHA256)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		// Embedding the TSA certificate in the token lets the validator find the signer
		// certificate and chain it up to the root.
		tokens.addCertificates(new JcaCertStore(List.of(tsa)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// The request asks for the signer certificate to be included in the token.
		request.setCertReq(true);
		// The response answers a request for the SHA-256 of DOCUMENT, with serial number 1 and the
		// current time; TSPAlgorithms.ALLOWED lets the generator accept that digest algorithm.
		tsr = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED).generate(request.generate(TSPAlgorithms.SHA256,
				MessageDigest.getInstance("SHA-256").digest(DOCUMENT)), BigInteger.ONE, new Date()).getEncoded();

		// Only the root goes into the database, as a qualified service with granted status. The
		// TSA and signer are trusted solely by chaining to it. The database is closed before any
		// Validator opens the same file.
		SqlLiteCertDb db = new SqlLiteCertDb(dir.resolve("cert.cdb").toFile(), null);
		db.importService(new ServiceDbItem(new Certificate(root), TSLServiceTypeIdentifiers.QC,
				"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted", null, null, null, true));
		db.writeManifest(null);
		db.close();
	}

	/** A Validator on the test's database, its config read from a file as a caller writes it. */
	static Validator validator(String language) throws Exception {
		// One file per language, so the loop in messagesAreInTheConfiguredLanguage gives each
		// language its own config. The backslashes of a Windows path become forward slashes, since
		// a backslash is an escape character in properties syntax.
		Path file = dir.resolve("validator-" + language + ".properties");
		Files.writeString(file, "certdb.file=" + dir.resolve("cert.cdb").toString().replace('\\', '/') + "\nlanguage=" + language + "\n");
		ValidatorConfig config = new ValidatorConfig(file.toString());
		config.loadConfigFile();
		return new Validator(config, null);
	}

	/** The caller's selector: the candidate the matcher accepts, else the first one. */
	static EventHandlerSelectorWithMatcher selector(byte[]... candidates) {
		// With no matcher it answers with the first candidate. With a matcher it tries the
		// candidates in order and returns the first one accepted, falling back to the first
		// candidate. For selector(other, DOCUMENT), "another document" is rejected and DOCUMENT,
		// the second, is returned.
		return new EventHandlerSelectorWithMatcher() {
			public InputHandler selectHandler() {
				return handler(candidates[0], "document.txt");
			}

			public InputHandler selectHandler(FileSignatureMatcher matcher, String name) {
				for (byte[] candidate : candidates) {
					// The matcher and the returned value each get a handler over a new
					// ByteArrayInputStream, so the returned one starts at offset zero whatever
					// match has read.
					if (matcher.match(handler(candidate, "document.txt"))) {
						return handler(candidate, "document.txt");
					}
				}
				return selectHandler();
			}
		};
	}

	/**
	 * Checked exceptions from StreamInputHandler are rethrown unchecked, so this helper can be
	 * called from the anonymous selector's methods, which declare none.
	 */
	static InputHandler handler(byte[] content, String name) {
		try {
			return new StreamInputHandler(new ByteArrayInputStream(content), name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void timeStampResponseIsValidatedWithTheDocumentItStamps() throws Exception {
		Validator validator = validator("EN");
		byte[] other = "another document".getBytes(StandardCharsets.UTF_8);
		// The other document is offered first, so this passes only if the matcher rejects it and
		// picks DOCUMENT.
		ValidatedDocument result = validator.validate(handler(tsr, "document.txt.tsr"), QUALIFIED, null, selector(other, DOCUMENT));

		assertTrue(result.isSigned());
		assertEquals(1, result.getSigners().size());
		ValidatedSigner stamp = result.getSigners().get(0);
		assertEquals(SignatureFormat.TST, stamp.getFormat());
		assertTrue(hasMessage(stamp, ValidatorMessageEnum.IS0004_MARK_INTACT));
		// The stamp's own time, not the system clock, is the date its certificate is checked at;
		// IC0013 below confirms the same for the TSA certificate.
		assertEquals(DateSource.TIMESTAMP, stamp.getVerificationDate().getDateSource());
		assertNotNull(stamp.getSignatureDate());
		ValidatedCertificate tsaCert = stamp.getCert();
		assertEquals(tsa, tsaCert.getCert().getInternalCert());
		assertTrue(hasMessage(tsaCert, ValidatorMessageEnum.IC0013_CERT_VALIDATION_TIMESTAMP_DATE), tsaCert.getMessages().toString());
		assertFalse(tsaCert.getMessages().stream().anyMatch(m -> m.getLevel() == MessageLevel.ERROR));
		assertTrue(tsaCert.isCertTrusted());
		assertEquals(root, tsaCert.getIssuer().getCert().getInternalCert());
		assertEquals(1, result.getSubResults().size());

		// a Base64 response as well
		assertTrue(hasMessage(validator.validate(handler(Base64.getEncoder().encode(tsr), "document.txt.tsr"), QUALIFIED, null,
				selector(DOCUMENT)).getSigners().get(0), ValidatorMessageEnum.IS0004_MARK_INTACT));

		// a bare token (.tst) as well
		byte[] tst = new TimeStampResponse(tsr).getTimeStampToken().getEncoded();
		assertTrue(hasMessage(validator.validate(handler(tst, "document.txt.tst"), QUALIFIED, null, selector(DOCUMENT)).getSigners().get(0),
				ValidatorMessageEnum.IS0004_MARK_INTACT));

		// With only the other document on offer the matcher accepts nothing and the fallback hands
		// over "another document". Its digest differs from the imprint, giving both the corrupted
		// mark and ES0025_NOTIMESTAMPRELATED.
		ValidatedSigner wrong = validator.validate(handler(tsr, "document.txt.tsr"), QUALIFIED, null, selector(other))
				.getSigners().get(0);
		assertTrue(hasMessage(wrong, ValidatorMessageEnum.ES0004_MARK_CORRUPTED));
		assertTrue(hasMessage(wrong, ValidatorMessageEnum.ES0025_NOTIMESTAMPRELATED));
	}

	/** An extra step registered for unsigned documents, as a caller of the library adds one. */
	public static class ExtraSteps implements ExtraStepStore {
		public LinkedList<ValidationStep> getSteps() {
			return new LinkedList<ValidationStep>(List.of(new SingleValidationStepImpl(ValidationType.DOCUMENT) {
				// Ignores subResults and returns one WARNING built with the configured message
				// factory, naming the document by its short name.
				protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subResults, ValidationContextParameters vcp) {
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, vcp.getDoc().getShortName());
				}
			}));
		}
	}

	/** A signature step of a caller's store, with a message for the advanced profile only. */
	public static class AdvancedProfileSteps implements ValidationStepStore {
		public LinkedList<ValidationStep> getSteps() {
			return new LinkedList<ValidationStep>(List.of(new SingleValidationStepImpl(ValidationType.SIGNATURE) {
				// The message argument is the advanced profile.
				// revalidationAtAnotherDateChangesTheMessages checks that no EA0002 is left on a
				// signature checked under the qualified profile.
				protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subResults, ValidationContextParameters vcp) {
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
				}
			}));
		}
	}

	@Test
	void unsignedFileGetsTheExtraStepsMessages() throws Exception {
		// The three-argument validate takes no selector, since a plain file has no detached
		// content to look for.
		ValidatedDocument result = validator("EN").validate(handler(DOCUMENT, "plain.txt"), QUALIFIED, null);

		assertFalse(result.isSigned());
		assertTrue(result.getSigners().isEmpty());
		// The single message is the only sign of the document-level check; it is a WARNING, not an
		// error.
		assertEquals(1, result.getMessages().size());
		assertEquals(MessageLevel.WARNING, result.getMessages().get(0).getLevel());
	}

	@Test
	void certificateIsValidatedWithItsChainAtTheDate() throws Exception {
		Validator validator = validator("EN");
		// A null date means the system date (IC0011). The signer is valid from yesterday to 300
		// days ahead, so no EC0005 is expected, but its 1024-bit key still draws IC0023.
		ValidatedCertificate now = validator.validate(new Certificate(signer), QUALIFIED, null);
		assertTrue(hasMessage(now, ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE), now.getMessages().toString());
		assertTrue(hasMessage(now, ValidatorMessageEnum.IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED));
		assertFalse(hasMessage(now, ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
		assertTrue(now.isCertTrusted());
		assertEquals(root, now.getIssuer().getCert().getInternalCert());

		// at 200 days the root has expired: its error is copied onto the still valid certificate
		ValidatedCertificate later = validator.validate(new Certificate(signer), QUALIFIED, IN_200_DAYS);
		assertTrue(hasMessage(later, ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE));
		assertTrue(hasMessage(later.getIssuer(), ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
		assertTrue(hasMessage(later, ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));

		// a certificate of a CA that the database does not hold
		KeyPair unknownKeys = TestPki.rsaKeyPair();
		// The unknown CA signs its own leaf but is absent from cert.cdb, so the chain ends without
		// a trusted anchor and the profile check fails as well.
		X509Certificate unknownCa = TestPki.rootCa("CN=Unknown CA", unknownKeys);
		ValidatedCertificate untrusted = validator.validate(new Certificate(TestPki.issue("CN=Unknown Signer",
				TestPki.rsaKeyPair().getPublic(), unknownCa, unknownKeys.getPrivate(), TestPki.daysFromNow(-1),
				TestPki.daysFromNow(30), false, null)), QUALIFIED, null);
		assertTrue(hasMessage(untrusted, ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY), untrusted.getMessages().toString());
		assertTrue(hasMessage(untrusted, ValidatorMessageEnum.EC0023_CERT_AUTHORITY_NOT_VALID_FOR_PROFILE));
		assertFalse(untrusted.isCertTrusted());
	}

	/** The signer certificate of a CAdES signature that a caller's parser found, validated by the Validator. */
	static ValidatedCertificate signerOfDocument(X509Certificate cert) throws Exception {
		// The certificate is stored under the id "signer", and setRefsCertId ties the signature to
		// it by that same id; without a matching id the signature would have no certificate to
		// validate.
		RefCertificate ref = new RefCertificate();
		ref.setId("signer");
		ref.setContent(cert.getEncoded());
		SignatureInformation signature = new SignatureInformation();
		signature.setFormat(SignatureFormat.CADES);
		signature.setContainerFormat(ContainerFormat.SELF);
		signature.setRefsCertId("signer");
		ParsedTransientDocument doc = new ParsedTransientDocument(handler(DOCUMENT, "signed.p7m"));
		doc.setSigned(true);
		doc.addCert(ref);
		doc.addSignerInfo(signature);
		// A fresh Validator each call, reading the database the class built; the first signer's
		// certificate is what the tests inspect.
		return validator("EN").validate(doc, QUALIFIED, null).getSigners().get(0).getCert();
	}

	@Test
	void signerWithQcStatementsHasLegalValidityUnderTheQualifiedProfile() throws Exception {
		// The signer has QcCompliance and QcSSCD, so the qualified profile grants it legal
		// validity.
		ValidatedCertificate cert = signerOfDocument(signer);
		assertTrue(hasMessage(cert, ValidatorMessageEnum.IC0001_CERT_HAS_LEGAL_VALIDITY), cert.getMessages().toString());

		// a qualified certificate for websites only has none
		X509Certificate web = TestPki.issue("CN=Test Web", TestPki.rsaKeyPair().getPublic(), root, rootKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, b -> b.addExtension(Extension.qCStatements, false,
						new DERSequence(new QCStatement[] { new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
								new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType, new DERSequence(ETSIQCObjectIdentifiers.id_etsi_qct_web)) })));
		assertTrue(hasMessage(signerOfDocument(web), ValidatorMessageEnum.EC0001_CERT_NOT_VALID));
	}

	@Test
	void revalidationAtAnotherDateChangesTheMessages() throws Exception {
		Validator validator = validator("EN");
		ValidatedDocument result = validator.validate(handler(tsr, "document.txt.tsr"), QUALIFIED, null, selector(DOCUMENT));
		ValidatedCertificate tsaCert = result.getSigners().get(0).getCert();
		// Right after the first validation the TSA certificate is checked at the stamp's time,
		// while the root is still valid.
		assertFalse(hasMessage(tsaCert, ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));

		// the time stamp is checked at its own time, its issuer at the given date: at 200 days the
		// root has expired and its error is copied onto the TSA certificate
		validator.updateValidationDate(result, QUALIFIED, IN_200_DAYS);
		assertTrue(hasMessage(result.getSigners().get(0).getCert(), ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
		// as at the first validation, the signature keeps only the messages of its profile
		assertFalse(hasMessage(result.getSigners().get(0), ValidatorMessageEnum.EA0002_UNMANAGED_ERROR));
		// Going back to a null date, the system date, removes the copied EC0005, so messages are
		// rebuilt on each update rather than piling up.
		validator.updateValidationDate(result, QUALIFIED, null);
		assertFalse(hasMessage(result.getSigners().get(0).getCert(), ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
	}

	@Test
	void messagesAreInTheConfiguredLanguage() throws Exception {
		// Each pair is a language code and the first message text expected on the stamp in that
		// language; each gets its own Validator and properties file.
		for (String[] language : new String[][] { { "EN", "The time stamp is intact" }, { "DE", "Der Zeitstempel ist unversehrt" },
				{ "IT", "La marca temporale è integra" } }) {
			ValidatedSigner stamp = validator(language[0]).validate(handler(tsr, "document.txt.tsr"), QUALIFIED, null,
					selector(DOCUMENT)).getSigners().get(0);
			assertEquals(language[1], stamp.getMessages().get(0).getMessage());
		}
	}
}
