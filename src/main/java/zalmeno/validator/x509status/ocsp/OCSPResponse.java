/*
 * Thin wrapper around an already validated basic OCSP response.
 */
package zalmeno.validator.x509status.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * A successful OCSP response, as returned by HttpOCSPClient.
 */
public class OCSPResponse {

    private final BasicOCSPResp basicOcspResponse;

    public OCSPResponse(BasicOCSPResp basicOcspResponse) {
        this.basicOcspResponse = basicOcspResponse;
    }

    public BasicOCSPResp getBasicOcspResponse() {
        return basicOcspResponse;
    }

    public Date getProducedAt() {
        // Read from the wrapped response on every call rather than copied at construction.
        return basicOcspResponse.getProducedAt();
    }
}
