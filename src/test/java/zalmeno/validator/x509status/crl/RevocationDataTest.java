/*
 * Tests revocation data fetched from live local servers: an HTTP server backed by the files map
 * that also answers OCSP as the intermediate CA, and an in-memory LDAP directory holding the CA's
 * CRL. startServers issues a CA, a sub CA and three leaves whose extensions point at those
 * servers, then publishes the certificates and CRL. The certificate database starts empty, so
 * every chain is built by downloading issuers from the addresses in the certificates. Tests read
 * CRLs through CRLUtils, build long-term resources with LTResourceResolver, read embedded CRL and
 * OCSP values, check an embedded responder against the chain, and fetch through an authenticating
 * proxy. Tests that change shared state, files or ocspRequests, restore or clear it themselves.
 */
package zalmeno.validator.x509status.crl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.constants.StatusValidation;
import zalmeno.validator.parser.utils.OcspUtils;
import zalmeno.validator.utils.LevelValidationUtils;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.TestPki;

/**
 * CRLs over HTTP and LDAP, OCSP responses for long-term data, and issuer downloads, all from
 * servers on 127.0.0.1 that the certificates of a test CA point at.
 */
class RevocationDataTest {

	/**
	 * Paths such as /ca.crl mapped to the bytes the HTTP server returns. It is a concurrent map
	 * because a test may replace an entry while server handlers read it.
	 */
	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * One "METHOD Content-Type" entry per OCSP request. Tests clear it first and count it, so
	 * requests from earlier tests do not count.
	 */
	private static final List<String> ocspRequests = new CopyOnWriteArrayList<>();
	/**
	 * Written on the server's handler thread and read by the test thread after a resolve, hence
	 * volatile.
	 */
	private static volatile byte[] lastOcspResponse;
	private static KeyPair caKeys;
	private static X509Certificate ca;
	private static KeyPair subKeys;
	private static X509Certificate sub;
	private static HttpServer server;
	private static InMemoryDirectoryServer ldap;
	private static Certificate revoked;
	private static Certificate ocspLeaf;
	private static Certificate ldapLeaf;
	private static CertDb certDb;

	@BeforeAll
	static void startServers() throws Exception {
		caKeys = TestPki.rsaKeyPair();
		ca = TestPki.rootCa("CN=Test CA,O=Test", caKeys);
		server = TestPki.serve(files);
		String base = TestPki.base(server);
		subKeys = TestPki.rsaKeyPair();
		sub = TestPki.issue("CN=Test Sub CA,O=Test", subKeys.getPublic(), ca, caKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(365), true, TestPki.addresses(base + "/ca.cer", null, null));
		// the OCSP responder answers as the intermediate CA
		server.createContext("/ocsp", exchange -> {
			try {
				ocspRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
				JcaBasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(sub.getPublicKey(),
						new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
				for (Req req : new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList())
					builder.addResponse(req.getCertID(), CertificateStatus.GOOD);
				BasicOCSPResp basic = builder.build(TestPki.signer(subKeys.getPrivate()),
						new X509CertificateHolder[] {new JcaX509CertificateHolder(sub)}, new Date());
				lastOcspResponse = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
				exchange.sendResponseHeaders(200, lastOcspResponse.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(lastOcspResponse);
				}
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Test");
		// Port 0 lets the system pick a free port, read back later with getListenPort. A null
		// schema turns off schema checking, so entries need no predefined object classes.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		ldap.startListening();

		// Argument order for TestPki.addresses follows its uses here: CA-issuer address, OCSP
		// address, CRL address. This leaf has only an HTTP CRL.
		revoked = leaf("CN=Revoked", TestPki.addresses(base + "/ca.cer", null, base + "/ca.crl"));
		// Issued by the sub CA with an OCSP address and no CRL address, so only OCSP can give its
		// status.
		ocspLeaf = new Certificate(TestPki.issue("CN=Ocsp", TestPki.ecKeyPair().getPublic(), sub, subKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, TestPki.addresses(base + "/sub.cer", base + "/ocsp", null)));
		// The only CRL address is LDAP: the CA's entry (the space written as %20) and the binary
		// CRL attribute.
		ldapLeaf = leaf("CN=Ldap", TestPki.addresses(base + "/ca.cer", null, "ldap://127.0.0.1:" + ldap.getListenPort()
				+ "/cn=Test%20CA,o=Test?certificateRevocationList;binary"));
		// The one CRL, listing the revoked leaf's serial, is published both over HTTP and in the
		// LDAP entry, so both paths return the same revocation list.
		byte[] crl = TestPki.crl(ca, caKeys.getPrivate(), revoked.getSerialNumber()).getEncoded();
		files.put("/ca.cer", ca.getEncoded());
		files.put("/sub.cer", sub.getEncoded());
		files.put("/ca.crl", crl);
		// The base entry has to exist before the CA entry beneath it can be added.
		ldap.add("dn: o=Test", "objectClass: organization", "o: Test");
		ldap.add(new Entry("cn=Test CA,o=Test", new Attribute("objectClass", "certificationAuthority"),
				new Attribute("cn", "Test CA"), new Attribute("certificateRevocationList;binary", crl)));

		// empty: each chain is completed by downloading the issuer from its CA-issuer address
		certDb = CertDbBuilder.get().setType(CertDbType.MEMORY).setNetworkConfig(new NetworkConfig()).build();
	}

	/**
	 * Leaves issued straight by the root CA, with an EC key and 30 days of validity.
	 */
	private static Certificate leaf(String dn, TestPki.Extras addresses) throws Exception {
		return new Certificate(TestPki.issue(dn, TestPki.ecKeyPair().getPublic(), ca, caKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, addresses));
	}

	@AfterAll
	static void stopServers() throws Exception {
		server.stop(0);
		ldap.shutDown(true);
		certDb.close();
	}

	/**
	 * A new config for each call, so a behavior set by one test cannot leak into another. A null
	 * behavior keeps the config's default, and the CRL is wanted for the current date.
	 */
	private static CRL crlFor(Certificate cert, String behavior) {
		ValidatorConfig config = new ValidatorConfig();
		if (behavior != null)
			config.setElement("crl.behavior", behavior);
		return CRLUtils.getCrlForCertificate(new UrlClient(new NetworkConfig()), config, cert, new Date(), certDb);
	}

	@Test
	void crlOverHttpTellsTheRevocationWithDateAndReason() throws Exception {
		CRL crl = crlFor(revoked, null);

		assertNotNull(crl);
		assertEquals(TestPki.base(server) + "/ca.crl", crl.getDownloadedUrl());
		assertTrue(crl.isRevoked(revoked.getSerialNumber()));
		assertFalse(crl.isRevoked(ocspLeaf.getSerialNumber()));
		Date date = crl.getInternalCRL().getRevokedCertificate(revoked.getSerialNumber()).getRevocationDate();
		// The revocation date comes back as a yyyyMMddHHmmss string, which has no milliseconds, so
		// both sides are compared in whole seconds.
		assertEquals(date.getTime() / 1000, Util.parseDate(crl.getRevocationDate(revoked.getSerialNumber()), "yyyyMMddHHmmss").getTime() / 1000);
		// Reason code 1 is keyCompromise in the CRL reason list, and getRevocationReasonName turns
		// it into "KeyCompromise".
		assertEquals(1, crl.getReasonCode(revoked.getSerialNumber()));
		assertEquals("KeyCompromise", CRLUtils.getRevocationReasonName(crl.getReasonCode(revoked.getSerialNumber())));
	}

	@Test
	void crlOverLdapTellsANotRevokedCertificate() throws Exception {
		CRL crl = crlFor(ldapLeaf, "LDAPONLY");

		assertNotNull(crl);
		assertTrue(crl.getDownloadedUrl().startsWith("ldap://127.0.0.1:"));
		assertFalse(crl.isRevoked(ldapLeaf.getSerialNumber()));
		// The LDAP copy is the same CRL, so it still lists the revoked leaf while clearing the
		// LDAP leaf.
		assertTrue(crl.isRevoked(revoked.getSerialNumber()));
	}

	@Test
	void crlOfTheWrongKindOrSignerIsRefused() throws Exception {
		// Each leaf has a single CRL address of the other kind, so restricting the behavior leaves
		// nothing to download and the result is null.
		assertNull(crlFor(revoked, "LDAPONLY"));
		assertNull(crlFor(ldapLeaf, "HTTPONLY"));

		// The real CRL is restored in finally, since the other tests rely on /ca.crl whatever
		// order they run in.
		byte[] good = files.get("/ca.crl");
		try {
			// the issuer's name, another key
			files.put("/ca.crl", TestPki.crl(ca, TestPki.rsaKeyPair().getPrivate()).getEncoded());
			assertNull(crlFor(revoked, null));

			// the CA's CRL for another distribution point
			X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
					TestPki.daysFromNow(-1));
			builder.setNextUpdate(TestPki.daysFromNow(7));
			builder.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(new DistributionPointName(
					new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, TestPki.base(server) + "/other.crl"))),
					false, false, null, false, false));
			files.put("/ca.crl", new JcaX509CRLConverter().getCRL(builder.build(TestPki.signer(caKeys.getPrivate()))).getEncoded());
			assertNull(crlFor(revoked, null));
		} finally {
			files.put("/ca.crl", good);
		}
	}

	@Test
	void ltResourcesTakeTheOcspResponse() throws Exception {
		ocspRequests.clear();
		// The database is empty, so the resolver downloads sub.cer and ca.cer from the addresses
		// in each certificate.
		LTResourceResolver resolver = new LTResourceResolver(new NetworkConfig(), null, certDb);

		// the certificate has no CRL address: only OCSP responses, one for each CA of the chain, can resolve it
		LTResource resource = resolver.resolve(ocspLeaf);
		assertEquals(List.of(new Certificate(sub), new Certificate(ca)), resource.getCertificates());
		assertEquals(2, resource.getOcspResponses().size());
		for (OCSPResponse response : resource.getOcspResponses())
			assertEquals(CertificateStatus.GOOD, response.getBasicOcspResponse().getResponses()[0].getCertStatus());
		assertTrue(resource.getCrls().isEmpty());
		assertEquals(List.of("POST application/ocsp-request", "POST application/ocsp-request"), ocspRequests);
		// no OCSP address: the CRL is taken
		resource = resolver.resolve(revoked);
		assertEquals(List.of(new Certificate(ca)), resource.getCertificates());
		assertTrue(resource.getOcspResponses().isEmpty());
		assertEquals(1, resource.getCrls().size());
		assertTrue(resource.getCrls().get(0).isRevoked(revoked.getSerialNumber()));
		assertEquals(2, ocspRequests.size());
	}

	@Test
	void ocspResponseProducedBeforeTheTimeStampFailsOnTheLastTry() throws Exception {
		ocspRequests.clear();
		LTResourceResolver resolver = new LTResourceResolver(new NetworkConfig(), null, certDb);

		// The responder stamps its answers with the current time, which is a day before the given
		// date, so each answer is too early. The test expects two requests before the exception.
		CapiException e = assertThrows(CapiException.class, () -> resolver.resolve(ocspLeaf, TestPki.daysFromNow(1)));

		assertTrue(e.getMessage().contains("produced before"), e.getMessage());
		assertEquals(2, ocspRequests.size());
	}

	@Test
	void embeddedCrlAndOcspValuesAreRead() throws Exception {
		X509CRL x509Crl = TestPki.crl(ca, caKeys.getPrivate(), revoked.getSerialNumber());
		LinkedList<Certificate> certs = new LinkedList<>(Arrays.asList(revoked, ldapLeaf, new Certificate(ca)));
		LinkedList<RefCRL> refCrls = new LinkedList<>();

		// Named in full because this package has its own CRLUtils; the parser one adds a RefCRL
		// built from a CRL and the given certificates.
		zalmeno.validator.parser.utils.CRLUtils.addRefCrl(refCrls, new CRL(x509Crl.getEncoded()), certs);
		KeyPair otherKeys = TestPki.rsaKeyPair();
		X509Certificate otherCa = TestPki.rootCa("CN=Other CA", otherKeys);
		// The other CA's CRL belongs to none of the certificates' issuers, so no entry is added
		// and the list stays at one.
		zalmeno.validator.parser.utils.CRLUtils.addRefCrl(refCrls, new CRL(TestPki.crl(otherCa, otherKeys.getPrivate()).getEncoded()), certs);

		assertEquals(1, refCrls.size());
		assertEquals(x509Crl.getNextUpdate(), refCrls.get(0).getNextUpdate());
		// One verified serial for each certificate in certs (revoked, ldapLeaf, ca), in that
		// order, written in lowercase hex as BigInteger.toString(16) gives it.
		assertEquals(3, refCrls.get(0).getVerifiedSerial().size());
		assertEquals(revoked.getSerialNumber().toString(16), refCrls.get(0).getVerifiedSerial().get(0).getSerial());
		assertTrue(refCrls.get(0).getVerifiedSerial().get(0).isRevoked());
		assertEquals(1, refCrls.get(0).getVerifiedSerial().get(0).getReasonCode());
		assertFalse(refCrls.get(0).getVerifiedSerial().get(1).isRevoked());

		// Only done so the responder's handler fills lastOcspResponse with a real response.
		new LTResourceResolver(new NetworkConfig(), null, certDb).resolve(ocspLeaf);
		BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(lastOcspResponse).getResponseObject();
		// getInstaceByBytes gives the same BasicOCSPResp whether fed a full OCSP response or the
		// bare basic response inside it.
		assertEquals(basic, OcspUtils.getInstaceByBytes(lastOcspResponse));
		assertEquals(basic, OcspUtils.getInstaceByBytes(basic.getEncoded()));
	}

	@Test
	void embeddedOcspResponseCountsWhenItsResponderWasIssuedByTheCa() throws Exception {
		KeyPair responderKeys = TestPki.rsaKeyPair();
		X509Certificate responder = TestPki.issue("CN=Responder", responderKeys.getPublic(), sub, subKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, null);
		KeyPair forgerKeys = TestPki.rsaKeyPair();
		// names the intermediate CA as its issuer, signed by another key
		X509Certificate forged = TestPki.issue("CN=Responder", forgerKeys.getPublic(), sub, forgerKeys.getPrivate(),
				TestPki.daysFromNow(-1), TestPki.daysFromNow(30), false, null);
		LinkedList<Certificate> chain = new LinkedList<>(List.of(new Certificate(sub), new Certificate(ca)));
		// A minute in the past, before the responses built in embeddedStatus are produced.
		Date date = new Date(System.currentTimeMillis() - 60_000L);

		// Only a response signed by a responder the sub CA really issued, and saying GOOD, counts
		// as EMBEDDED_OCSP. A forged responder or an unknown status both give NONE.
		assertEquals(StatusValidation.EMBEDDED_OCSP, embeddedStatus(responder, responderKeys, CertificateStatus.GOOD, chain, date));
		assertEquals(StatusValidation.NONE, embeddedStatus(forged, forgerKeys, CertificateStatus.GOOD, chain, date));
		assertEquals(StatusValidation.NONE, embeddedStatus(responder, responderKeys, new UnknownStatus(), chain, date));
	}

	/** The source of the OCSP leaf's status that the level validation finds in the given response. */
	private static StatusValidation embeddedStatus(X509Certificate responder, KeyPair keys, CertificateStatus status,
			LinkedList<Certificate> chain, Date date) throws Exception {
		// One response for the OCSP leaf, identified by its SHA-1 certificate ID under the sub CA,
		// signed with keys and carrying the responder certificate so the chain check has something
		// to verify.
		JcaBasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(responder.getPublicKey(),
				new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
		builder.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(sub), ocspLeaf.getSerialNumber()), status);
		BasicOCSPResp response = builder.build(TestPki.signer(keys.getPrivate()),
				new X509CertificateHolder[] {new JcaX509CertificateHolder(responder)}, new Date());
		// Only the chain, the one response and a network config are passed; the CRL and other
		// arguments are null, so the result can come only from the embedded OCSP response.
		return LevelValidationUtils.validateLevelByRefCRL(date, ocspLeaf, null, chain, new LinkedList<>(List.of(response)), null,
				null, new NetworkConfig()).getSignerStatus().getValidationType();
	}

	@Test
	void issuerIsDownloadedThroughAProxyWithCredentials() throws Exception {
		List<String> proxied = new CopyOnWriteArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request without the right Basic credentials gets 407 and a Proxy-Authenticate
		// challenge. An authenticated one is recorded and answered with the CA certificate,
		// whatever URL it asks for.
		proxy.createContext("/", exchange -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				exchange.sendResponseHeaders(407, -1);
			} else {
				proxied.add(exchange.getRequestURI().toString());
				byte[] body = files.get("/ca.cer");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		proxy.start();
		NetworkConfig conf = new NetworkConfig();
		conf.setProxyType("http");
		conf.setProxy("127.0.0.1");
		conf.setProxyPort(String.valueOf(proxy.getAddress().getPort()));
		conf.setUserProxy("user");
		conf.setPasswordProxy("secret");
		// nothing listens on port 1: only the proxy can answer
		InputHandler input = DataHandlerBuilder.get().setUrl(new URL("http://127.0.0.1:1/ca.cer")).setUrlNetConf(conf).buildInput();
		try {
			assertEquals(new Certificate(ca), new Certificate(Util.getBytesFromInputStream(input.getInputAsNewStream())));
			assertEquals(List.of("http://127.0.0.1:1/ca.cer"), proxied);
		} finally {
			Util.closeQuietly(input);
			proxy.stop(0);
		}

		// a server that takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			NetworkConfig quick = new NetworkConfig();
			quick.setConnectionTimeOut("300");
			assertThrows(SocketTimeoutException.class, () -> DataHandlerBuilder.get()
					.setUrl(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/ca.cer")).setUrlNetConf(quick).buildInput());
		}
	}
}
