package testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates, CRLs and a loopback HTTP server for the tests: a small CA made with
 * BouncyCastle, no network.
 */
public final class TestPki {

  private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

  /** Adds extensions to a certificate before it is signed. */
  public interface Extras {
    void add(X509v3CertificateBuilder builder) throws Exception;
  }

  private TestPki() {
  }

  public static KeyPair rsaKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  public static KeyPair ecKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  public static Date daysFromNow(int days) {
    return new Date(System.currentTimeMillis() + days * 86_400_000L);
  }

  /** A self-signed CA certificate, valid from yesterday for ten years. */
  public static X509Certificate rootCa(String dn, KeyPair keys) throws Exception {
    return issue(dn, keys.getPublic(), null, keys.getPrivate(), daysFromNow(-1), daysFromNow(3650),
        true, null);
  }

  /**
   * A certificate for subjectKey signed by issuerKey (self-signed when issuerCert is null), with
   * subject and authority key identifiers, basic constraints and key usage: keyCertSign and
   * cRLSign for a CA, digitalSignature and nonRepudiation otherwise.
   */
  public static X509Certificate issue(String subjectDn, PublicKey subjectKey,
      X509Certificate issuerCert, PrivateKey issuerKey, Date notBefore, Date notAfter, boolean ca,
      Extras extras) throws Exception {
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    X500Name issuer = issuerCert == null ? new X500Name(subjectDn)
        : X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
        BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, new X500Name(subjectDn),
        subjectKey);
    builder.addExtension(Extension.subjectKeyIdentifier, false,
        utils.createSubjectKeyIdentifier(subjectKey));
    builder.addExtension(Extension.authorityKeyIdentifier, false, issuerCert == null
        ? utils.createAuthorityKeyIdentifier(subjectKey)
        : utils.createAuthorityKeyIdentifier(issuerCert));
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca
        ? KeyUsage.keyCertSign | KeyUsage.cRLSign
        : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    if (extras != null) {
      extras.add(builder);
    }
    return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
  }

  /** Extras: CA-issuer and OCSP addresses (either may be null) and a CRL distribution point. */
  public static Extras addresses(String caIssuerUrl, String ocspUrl, String crlUrl) {
    return builder -> {
      if (caIssuerUrl != null || ocspUrl != null) {
        AccessDescription[] access = new AccessDescription[(caIssuerUrl != null ? 1 : 0)
            + (ocspUrl != null ? 1 : 0)];
        int i = 0;
        if (caIssuerUrl != null) {
          access[i++] = new AccessDescription(AccessDescription.id_ad_caIssuers,
              new GeneralName(GeneralName.uniformResourceIdentifier, caIssuerUrl));
        }
        if (ocspUrl != null) {
          access[i] = new AccessDescription(AccessDescription.id_ad_ocsp,
              new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl));
        }
        builder.addExtension(Extension.authorityInfoAccess, false,
            new AuthorityInformationAccess(access));
      }
      if (crlUrl != null) {
        DistributionPointName name = new DistributionPointName(new GeneralNames(
            new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl)));
        builder.addExtension(Extension.cRLDistributionPoints, false,
            new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(name, null, null)}));
      }
    };
  }

  /** A CRL of the issuer, valid from an hour ago for a week, revoking the given serials. */
  public static X509CRL crl(X509Certificate issuerCert, PrivateKey issuerKey,
      BigInteger... revoked) throws Exception {
    Date now = new Date();
    X509v2CRLBuilder builder = new X509v2CRLBuilder(
        X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded()),
        new Date(now.getTime() - 3_600_000L));
    builder.setNextUpdate(daysFromNow(7));
    builder.addExtension(Extension.authorityKeyIdentifier, false,
        new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerCert));
    for (BigInteger serial : revoked) {
      builder.addCRLEntry(serial, new Date(now.getTime() - 60_000L), CRLReason.keyCompromise);
    }
    return new JcaX509CRLConverter().getCRL(builder.build(signer(issuerKey)));
  }

  public static ContentSigner signer(PrivateKey key) throws Exception {
    return new JcaContentSignerBuilder(
        "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA").build(key);
  }

  /**
   * An HTTP server on 127.0.0.1 and a free port, answering each path of the map with its bytes
   * (and 404 otherwise). The map may be changed while the server runs. Stop it with stop(0).
   */
  public static HttpServer serve(Map<String, byte[]> files) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  /** The base address of a server made by serve, as http://127.0.0.1:port. */
  public static String base(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }
}
