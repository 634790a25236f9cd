/*
 * Local stand-in for a time-stamp authority (TSA): an HTTP server on 127.0.0.1 that answers RFC 3161
 * requests (POST application/timestamp-query) with BouncyCastle's TimeStampResponseGenerator. It
 * signs with an RSA key and a self-signed TSA certificate it makes at start, and accepts only the
 * user and password it is started with (HTTP Basic; anything else gets HTTP 401).
 * Start: java -cp "target/classes:target/dependency/*" tsastandin.TsaStandIn <port> <user> <password>
 */
package tsastandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TsaStandIn {

	private final HttpServer server;
	private final X509Certificate certificate;
	private final TimeStampResponseGenerator responseGenerator;
	private final String expectedAuthorization;
	private final AtomicLong serial = new AtomicLong();

	/**
	 * Makes the key and certificate and starts answering on 127.0.0.1:port (0 for a free port).
	 */
	public TsaStandIn(int port, String user, String password) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X500Name name = new X500Name("CN=TSA stand-in");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 3600_000L),
				new Date(now + 365L * 24 * 3600_000L), name, keyPair.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		certificate = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("0.4.0.2023.1.1"));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] request;
		try (InputStream in = exchange.getRequestBody()) {
			request = in.readAllBytes();
		}
		int status = 200;
		byte[] answer = new byte[0];
		if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TSA\"");
		} else {
			try {
				// a request the TSA does not accept gets a rejection response with its failure info
				answer = responseGenerator.generate(new TimeStampRequest(request), BigInteger.valueOf(serial.incrementAndGet()), new Date())
						.getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			} catch (Exception e) {
				status = 400;
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/**
	 * @return the port it answers on
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @return the certificate its tokens are signed with
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @param args port, user, password
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: TsaStandIn <port> <user> <password>");
			System.exit(1);
		}
		TsaStandIn standIn = new TsaStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("TSA stand-in answering at http://127.0.0.1:" + standIn.getPort() + "/");
	}
}
