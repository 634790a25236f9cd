package zalmeno.validator.parser.utils;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OcspUtils {

    /**
     * Reads an embedded OCSP value: a full OCSPResponse, or a bare BasicOCSPResponse.
     */
    public static BasicOCSPResp getInstaceByBytes(byte[] bytes) throws IOException, OCSPException {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(bytes));
        // An OCSPResponse starts with its status and carries the basic response in a tagged
        // field; a BasicOCSPResponse starts with its tbsResponseData sequence.
        if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1Sequence) {
            return new BasicOCSPResp(BasicOCSPResponse.getInstance(seq));
        }
        OCSPResp resp = new OCSPResp(bytes);
        if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
            throw new OCSPException("OCSP response status " + resp.getStatus());
        }
        return (BasicOCSPResp) resp.getResponseObject();
    }
}
