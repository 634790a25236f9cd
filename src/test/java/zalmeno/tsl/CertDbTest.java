/*
 * Tests the certificate database on a SqlLiteCertDb file in each test's temporary directory and on
 * an in-memory instance: importing trust services with status history, queries by key identifier,
 * name and certificate, chain building, ATR white and black lists, a signed manifest checked on
 * opening, and opening through ValidatorConfig. A loopback HTTP server from TestPki serves the
 * intermediate CA at /ca.crt, the CA-issuer address in the end-entity certificate, so chain
 * building can fetch an issuer the database lacks. Keys, certificates and the server are static
 * and set once in pki, and stop shuts the server down.
 */
package zalmeno.tsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.tsl.sqllite.SqlLiteCertDb;
import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.constants.ValidationProfile;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.TestPki;

class CertDbTest {

	/**
	 * Status URIs stored with each service; the profile checks in the chain test turn on them and
	 * on their starting times.
	 */
	private static final String GRANTED = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
	private static final String WITHDRAWN = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn";

	/**
	 * Read by server threads while tests change it, hence a concurrent map.
	 */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static HttpServer server;
	private static KeyPair rootKeys, signerKeys;
	/**
	 * root signs ca and the manifest signer certificate, and ca signs endEntity.
	 */
	private static Certificate root, ca, endEntity, signerCert;

	@TempDir
	Path dir;

	/**
	 * The server starts first because endEntity embeds its base address in the CA-issuer URL. The
	 * CA bytes are published under /ca.crt once the CA certificate exists.
	 */
	@BeforeAll
	static void pki() throws Exception {
		server = TestPki.serve(FILES);
		rootKeys = TestPki.ecKeyPair();
		KeyPair caKeys = TestPki.ecKeyPair();
		X509Certificate rootCert = TestPki.rootCa("CN=Test Root,O=Test,C=IT", rootKeys);
		X509Certificate caCert = TestPki.issue("CN=Test CA,O=Test,C=IT", caKeys.getPublic(), rootCert, rootKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(3000), true, null);
		root = new Certificate(rootCert);
		ca = new Certificate(caCert);
		endEntity = new Certificate(TestPki.issue("CN=Alice,C=IT", TestPki.ecKeyPair().getPublic(), caCert, caKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(300), false,
				TestPki.addresses(TestPki.base(server) + "/ca.crt", null, null)));
		FILES.put("/ca.crt", caCert.getEncoded());
		signerKeys = TestPki.ecKeyPair();
		signerCert = new Certificate(TestPki.issue("CN=Manifest Signer,C=IT", signerKeys.getPublic(), rootCert, rootKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(300), false, null));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Every service built here has type QC, no end time and the last flag true; start may be null,
	 * as for the root services.
	 */
	private static ServiceDbItem service(Certificate cert, String status, Date start, List<ServiceDbItem> history) {
		return new ServiceDbItem(cert, TSLServiceTypeIdentifiers.QC, status, start, null, history, true);
	}

	/**
	 * Each call opens the same file name in the test's directory, so a later open in the same test
	 * sees what earlier ones wrote.
	 */
	private SqlLiteCertDb newDb(ServiceDbItem... items) throws Exception {
		SqlLiteCertDb db = new SqlLiteCertDb(dir.resolve("cert.cdb").toFile(), null);
		for (ServiceDbItem item : items)
			db.importService(item);
		return db;
	}

	/**
	 * Takes the service type of the first database item of each entry; the chain test shows
	 * iteration runs from the start certificate up to the root.
	 */
	private static List<TSLServiceTypeIdentifiers> types(CertChain chain) {
		List<TSLServiceTypeIdentifiers> types = new ArrayList<>();
		for (ChainEntry entry : chain)
			types.add(entry.getCertDbItem().get(0).getServiceType());
		return types;
	}

	private static ValidationDate at(Date date) {
		return new ValidationDate(date, DateSource.SYSTEM);
	}

	/**
	 * ca is imported with one history entry ten days back, and root with no start time.
	 * getServiceItems looks up ca by its hex subject key identifier and has to keep the history
	 * start time.
	 */
	@Test
	void importQueryAndRemoveServices() throws Exception {
		ServiceDbItem earlier = service(ca, GRANTED, TestPki.daysFromNow(-10), null);
		try (CertDb db = newDb(service(ca, GRANTED, TestPki.daysFromNow(-1), Arrays.asList(earlier)), service(root, GRANTED, null, null))) {
			assertEquals(2, db.getServiceCount());

			List<ServiceDbItem> bySki = db.getServiceItems(Hex.toHexString(ca.getSubjectKeyIdentifier()));
			assertEquals(1, bySki.size());
			assertEquals(ca, bySki.get(0).getCert());
			assertEquals(TSLServiceTypeIdentifiers.QC, bySki.get(0).getServiceType());
			assertEquals(GRANTED, bySki.get(0).getServiceStatus());
			assertEquals(earlier.getStatusStartingTime(), bySki.get(0).getHistory().get(0).getStatusStartingTime());

			CertDbItemFilter filter = new CertDbItemFilter();
			filter.commonName = "Test Root";
			assertEquals(root, db.queryServiceItems(filter).get(0).getCert());
			// With no criterion set, the filter is expected to match nothing rather than
			// everything.
			filter.commonName = null;
			assertTrue(db.queryServiceItems(filter).isEmpty());
			assertEquals(ca, db.queryServiceItems(ca).get(0).getCert());
			assertTrue(db.queryServiceItems(endEntity).isEmpty());

			db.removeServiceItem(ca);
			assertTrue(db.queryServiceItems(ca).isEmpty());
		}
		// Reopening the same file through the builder counts one service, so the removal of ca
		// reached the file.
		try (CertDb reopened = CertDbBuilder.get().setFile(dir.resolve("cert.cdb").toFile()).build()) {
			assertEquals(1, reopened.getServiceCount());
		}
	}

	/**
	 * ca was withdrawn a day ago and its history says granted thirty days ago. The chain from the
	 * database is endEntity, ca, root, typed SignerCertificate, QC, QC. The qualified profile
	 * fails now and holds two days ago, inside the granted period; the CNS advanced profile is
	 * expected to fail now.
	 */
	@Test
	void chainFromTheDatabaseAndFromTheCaIssuerAddress() throws Exception {
		Date withdrawal = TestPki.daysFromNow(-1);
		ServiceDbItem grantedBefore = service(ca, GRANTED, TestPki.daysFromNow(-30), null);
		try (CertDb db = newDb(service(ca, WITHDRAWN, withdrawal, Arrays.asList(grantedBefore)), service(root, GRANTED, null, null))) {
			CertChain chain = db.retrieveCertificateChain(endEntity);
			assertEquals(Arrays.asList(TSLServiceTypeIdentifiers.SignerCertificate, TSLServiceTypeIdentifiers.QC, TSLServiceTypeIdentifiers.QC), types(chain));
			assertEquals(root, chain.getStartEntry().getParent().getParent().getCert());
			assertEquals(WITHDRAWN, chain.getStartEntry().getParent().getCertDbItem().get(0).getServiceStatus());
			assertTrue(chain.overAllOk());
			assertFalse(chain.isMatchProfile(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, at(new Date())));
			assertTrue(chain.isMatchProfile(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, at(TestPki.daysFromNow(-2))));
			assertTrue(chain.isMatchProfile(ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, at(TestPki.daysFromNow(-2))));
			assertFalse(chain.isMatchProfile(ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, at(new Date())));

			// With ca gone from the database, the chain builder follows the CA-issuer URL,
			// downloads ca from the loopback server and types it CaIssuer, while root still comes
			// from the database as QC; the qualified profile is then expected to hold now.
			db.removeServiceItem(ca);
			CertChain downloaded = db.retrieveCertificateChain(endEntity);
			assertEquals(Arrays.asList(TSLServiceTypeIdentifiers.SignerCertificate, TSLServiceTypeIdentifiers.CaIssuer, TSLServiceTypeIdentifiers.QC),
					types(downloaded));
			assertEquals(ca, downloaded.getStartEntry().getParent().getCert());
			assertTrue(downloaded.isMatchProfile(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, at(new Date())));

			// A 404 for the issuer leaves the chain with no parent instead of an exception. The
			// finally block puts the file back because FILES is shared by all tests.
			FILES.remove("/ca.crt");
			try {
				assertNull(db.retrieveCertificateChain(endEntity).getStartEntry().getParent());
			} finally {
				FILES.put("/ca.crt", ca.getInternalCert().getEncoded());
			}
		}
	}

	/**
	 * noSki has no extensions, so no subject key identifier to look it up by. Another certificate
	 * with the same name and a different key must not match, so containsCertificate has to compare
	 * more than the name.
	 */
	@Test
	void containsCertificateWithAndWithoutKeyIdentifier() throws Exception {
		KeyPair keys = TestPki.ecKeyPair();
		Certificate noSki = selfSignedWithoutExtensions(keys);
		try (CertDb db = CertDbBuilder.get().setType(CertDbType.MEMORY).build()) {
			db.importService(new X509ServiceDbItem(root, TSLServiceTypeIdentifiers.unspecified));
			db.importService(new X509ServiceDbItem(noSki, TSLServiceTypeIdentifiers.Fea));
			assertTrue(db.containsCertificate(root));
			assertFalse(db.containsCertificate(ca));
			assertTrue(db.containsCertificate(noSki));
			assertFalse(db.containsCertificate(selfSignedWithoutExtensions(TestPki.ecKeyPair())));

			db.removeServiceItem(noSki);
			assertFalse(db.containsCertificate(noSki));
		}
	}

	@Test
	void chainOfCertificatesWithoutKeyIdentifiers() throws Exception {
		try (CertDb db = newDb(service(ca, GRANTED, null, null), service(root, GRANTED, null, null))) {
			// issued in the name of the stored CA, signed by another key: the CA is not its issuer
			Certificate foreign = new Certificate(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
					new X500Name("CN=Test CA,O=Test,C=IT"), BigInteger.TEN, TestPki.daysFromNow(-1), TestPki.daysFromNow(10),
					new X500Name("CN=Foreign,C=IT"), TestPki.ecKeyPair().getPublic()).build(TestPki.signer(TestPki.ecKeyPair().getPrivate()))));
			assertNull(db.retrieveCertificateChain(foreign).getStartEntry().getParent());

			// a CA with no common name: its chain is found by its issuer's name
			Certificate noName = new Certificate(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
					new X500Name("CN=Test Root,O=Test,C=IT"), BigInteger.TWO, TestPki.daysFromNow(-1), TestPki.daysFromNow(10),
					new X500Name("O=No Name,C=IT"), TestPki.ecKeyPair().getPublic())
					.addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(TestPki.signer(rootKeys.getPrivate()))));
			// noName has only basic constraints, no key identifiers, and is issued in the root's
			// name and signed by the root key, so its chain is expected to reach the stored root
			// and pass overAllOk.
			CertChain chain = db.retrieveCertificateChain(noName);
			assertEquals(noName, chain.getStartEntry().getCert());
			assertEquals(root, chain.getStartEntry().getParent().getCert());
			assertTrue(chain.overAllOk());
		}
	}

	/**
	 * Every call gives the same subject and issuer name; only the key differs between
	 * certificates.
	 */
	private static Certificate selfSignedWithoutExtensions(KeyPair keys) throws Exception {
		X500Name name = new X500Name("CN=No Key Identifier");
		return new Certificate(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				TestPki.daysFromNow(-1), TestPki.daysFromNow(10), name, keys.getPublic()).build(TestPki.signer(keys.getPrivate()))));
	}

	/**
	 * replaceAtrWhitelist drops the earlier entry and keeps the given order, so index 1 is 3B02.
	 * Removing the only black-list entry leaves getBlackListAtrItem returning null and the list
	 * empty.
	 */
	@Test
	void atrWhiteAndBlackLists() throws Exception {
		try (CertDb db = newDb()) {
			db.addAtrToWhiteList("3B8F80");
			db.addAtrToBlackList("3BFF00");
			assertTrue(db.isAtrInWhitelist("3B8F80"));
			assertFalse(db.isAtrInBlacklist("3B8F80"));
			assertEquals("3BFF00", db.getBlackListAtrItem("3BFF00").getAtr());

			db.replaceAtrWhitelist(Arrays.asList("3B01", "3B02"));
			assertFalse(db.isAtrInWhitelist("3B8F80"));
			assertEquals("3B02", db.getAtrWhiteList().get(1).getAtr());
			assertEquals(2, db.getAtrWhiteList().size());

			db.removeAtrBlacklist("3BFF00");
			assertNull(db.getBlackListAtrItem("3BFF00"));
			assertTrue(db.getAtrBlackList().isEmpty());
		}
	}

	/**
	 * Signs SHA256withECDSA with the given key and reports cert as the certificate; a key that
	 * does not belong to cert gives a manifest whose signature does not verify against cert.
	 */
	private static ManifestSigner signer(KeyPair keys, Certificate cert) {
		return new ManifestSigner() {
			public X509Certificate getCertificate() {
				return cert.getInternalCert();
			}

			public String getSignatureAlgorithm() {
				return "SHA256withECDSA";
			}

			public byte[] sign(byte[] data) throws java.security.GeneralSecurityException {
				Signature signature = Signature.getInstance("SHA256withECDSA");
				signature.initSign(keys.getPrivate());
				signature.update(data);
				return signature.sign();
			}
		};
	}

	/**
	 * Opens the file as SQLite with the manifest validator set; the tests expect build to throw
	 * IOException when the check fails.
	 */
	private CertDb openChecked() throws IOException {
		return CertDbBuilder.get().setFile(dir.resolve("cert.cdb").toFile()).setType(CertDbType.SQLLITE)
				.setManifestValidator(new ArubaCdbManifestValidator()).build();
	}

	/**
	 * Opening is refused with no manifest, then with a manifest naming signerCert but signed by
	 * another key. A manifest signed with signerKeys opens with one service. Changing a stored
	 * column afterwards is refused again, so the manifest covers table contents.
	 */
	@Test
	void manifestAcceptsAnIntactDatabaseAndRefusesMissingForeignOrTampered() throws Exception {
		newDb(service(ca, GRANTED, null, null)).close();
		assertThrows(IOException.class, this::openChecked);

		try (SqlLiteCertDb db = new SqlLiteCertDb(dir.resolve("cert.cdb").toFile(), null)) {
			db.writeManifest(signer(TestPki.ecKeyPair(), signerCert));
		}
		assertThrows(IOException.class, this::openChecked);

		try (SqlLiteCertDb db = new SqlLiteCertDb(dir.resolve("cert.cdb").toFile(), null)) {
			db.writeManifest(signer(signerKeys, signerCert));
		}
		try (CertDb db = openChecked()) {
			assertEquals(1, db.getServiceCount());
		}
		// A plain JDBC connection changes the data without going through CertDb, so the manifest
		// stays as written.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cert.cdb"));
				PreparedStatement ps = c.prepareStatement("UPDATE service SET service_status = ?")) {
			ps.setString(1, WITHDRAWN);
			ps.executeUpdate();
		}
		assertThrows(IOException.class, this::openChecked);
	}

	/**
	 * A manifest is written with a null signer before opening through ValidatorConfig, which finds
	 * the database from the certdb.file setting. For a file that does not exist the test expects
	 * getCertDB to throw CapiException with code 1003.
	 */
	@Test
	void validatorConfigOpensTheDatabaseOfCertdbFile() throws Exception {
		try (SqlLiteCertDb db = newDb(service(root, GRANTED, null, null))) {
			db.writeManifest(null);
		}
		ValidatorConfig config = new ValidatorConfig();
		config.setElement("certdb.file", dir.resolve("cert.cdb").toString());
		try (CertDb db = config.getCertDB()) {
			assertTrue(db.containsCertificate(root));
		}

		config.setElement("certdb.file", new File(dir.toFile(), "missing.cdb").getPath());
		assertEquals(1003, assertThrows(CapiException.class, config::getCertDB).getErrorCode());
	}
}
