/*
 * Checks the status of one certificate with an OCSP responder and returns the signed answer only
 * after validating it. sendOCSPRequest builds a request naming the certificate by its issuer's
 * hashes and its serial, and post sends it over HTTP through the NetworkConfig connection. The
 * reply must report success and carry a basic response; contains then confirms the reply covers
 * this certificate. checkSignature runs last and picks the verifying key: the issuer's own key, or
 * the key of the first certificate embedded in the response, provided the issuer signed it or the
 * certificate database can resolve a parent for it.
 */
package zalmeno.validator.x509status.ocsp;

import zalmeno.tsl.CertDb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

/**
 * Asks an OCSP responder over HTTP for the status of a certificate. The response must be signed
 * by the issuer, by a responder certificate the issuer signed, or by a responder certificate
 * whose chain the certificate database resolves.
 */
public class HttpOCSPClient {

    /**
     * Supplies the connection that post opens for each request.
     */
    private final NetworkConfig networkConfig;
    private final Logger logger;
    /**
     * May be null; in that case a responder certificate the issuer did not sign is always rejected
     * in checkSignature.
     */
    private final CertDb certDb;

    public HttpOCSPClient(NetworkConfig networkConfig, Logger logger, CertDb certDb) {
        this.networkConfig = networkConfig;
        this.logger = logger;
        this.certDb = certDb;
    }

    /**
     * POSTs an OCSP request for cert, issued by issuer, to url. An HTTP error, an unsuccessful
     * response, a response without the certificate or with a signature that does not verify gives
     * a CapiException.
     */
    public OCSPResponse sendOCSPRequest(String url, Certificate cert, Certificate issuer)
            throws CapiException, OCSPException, IOException {
        DigestCalculatorProvider digests;
        X509CertificateHolder issuerHolder;
        CertificateID certId;
        try {
            // Built once per request and reused by contains, which recomputes the issuer hashes
            // when it matches the reply entries.
            digests = new JcaDigestCalculatorProviderBuilder().build();
            issuerHolder = new X509CertificateHolder(issuer.getInternalCert().getEncoded());
            // The certificate is identified by SHA-1 hashes of the issuer's name and public key
            // plus its own serial number, so the issuer passed in must be the one that actually
            // issued cert.
            certId = new CertificateID(digests.get(CertificateID.HASH_SHA1), issuerHolder, cert.getSerialNumber());
        } catch (OperatorCreationException | CertificateEncodingException e) {
            // Every failure in this class is reported with error code 1003, so callers cannot tell
            // the causes apart by code alone.
            throw new CapiException("Unable to build the OCSP request: " + e.getMessage(), 1003, e);
        }
        // One request entry for one certificate, with no extensions added.
        OCSPReq request = new OCSPReqBuilder().addRequest(certId).build();

        logger.debug("OCSP request to " + url + " for " + cert.getSubjectDN());
        // post returns the raw body; OCSPResp parses it and throws IOException if the bytes are
        // not an OCSP response.
        OCSPResp response = new OCSPResp(post(url, request.getEncoded()));
        // Checked before reading the response object, because an unsuccessful status comes without
        // a basic response to inspect.
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new CapiException("OCSP responder " + url + " answered with status " + response.getStatus(), 1003);
        }
        BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
        // Stops a correctly signed reply about some other certificate from being accepted as the
        // answer for this one.
        if (basic == null || !contains(basic, certId, issuerHolder, digests)) {
            throw new CapiException("OCSP response from " + url + " does not cover " + cert.getSubjectDN(), 1003);
        }
        // Runs only after coverage is confirmed, so a returned OCSPResponse has passed all four
        // checks.
        checkSignature(basic, issuer);
        return new OCSPResponse(basic);
    }

    private byte[] post(String url, byte[] body) throws IOException, CapiException {
        HttpURLConnection connection = (HttpURLConnection) networkConfig.openConnection(new URL(url));
        try {
            connection.setRequestMethod("POST");
            // Must be set before getOutputStream, or the request body cannot be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");
            // Closing the output stream finishes the request body before the response code is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // A non-200 answer ends the exchange without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new CapiException("OCSP responder " + url + " answered HTTP " + connection.getResponseCode(), 1003);
            }
            try (InputStream in = connection.getInputStream()) {
                return Util.getBytesFromInputStream(in);
            }
        } finally {
            // Runs on every path, including thrown exceptions, so no connection stays open after a
            // failed request.
            connection.disconnect();
        }
    }

    private static boolean contains(BasicOCSPResp basic, CertificateID certId, X509CertificateHolder issuerHolder,
            DigestCalculatorProvider digests) throws OCSPException {
        // Returns true at the first entry whose serial matches and whose issuer hashes, recomputed
        // with the hash algorithm named in that entry, match the issuer; with no entries the
        // result is false.
        for (SingleResp single : basic.getResponses()) {
            if (single.getCertID().getSerialNumber().equals(certId.getSerialNumber())
                    && single.getCertID().matchesIssuer(issuerHolder, digests)) {
                return true;
            }
        }
        return false;
    }

    private void checkSignature(BasicOCSPResp basic, Certificate issuer) throws CapiException, OCSPException {
        // Default key: used when the response embeds no certificate.
        PublicKey key = issuer.getPublicKey();
        X509CertificateHolder[] certs = basic.getCerts();
        try {
            // Only the first embedded certificate is considered as the responder; any others are
            // ignored.
            if (certs != null && certs.length > 0) {
                Certificate responder = new Certificate(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider).getCertificate(certs[0]));
                // A responder equal to the issuer needs no chain check, since its key is the
                // issuer's own key.
                if (!responder.equals(issuer)) {
                    try {
                        responder.verify(issuer);
                    } catch (CapiException e) {
                        // Fallback when the issuer did not sign the responder: it is accepted only
                        // if the certificate database builds a chain whose start entry has a
                        // parent.
                        if (certDb == null || certDb.retrieveCertificateChain(responder).getStartEntry().getParent() == null) {
                            throw new CapiException("OCSP responder " + responder.getSubjectDN() + " is not trusted", 1003);
                        }
                    }
                }
                // Reached only when the responder is the issuer, was signed by it, or passed the
                // database check.
                key = responder.getPublicKey();
            }
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(ProvUtils.bcProvider).build(key))) {
                throw new CapiException("OCSP response signature is not valid", 1003);
            }
        } catch (CertificateException | OperatorCreationException e) {
            throw new CapiException("Unable to verify the OCSP response: " + e.getMessage(), 1003, e);
        }
    }
}
