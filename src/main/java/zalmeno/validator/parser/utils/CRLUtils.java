package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.VerifiedSerial;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.LinkedList;

public class CRLUtils {

    /**
     * Adds an embedded CRL with one verified serial for each certificate of certs that the CRL
     * covers, revoked or not. The CRL is left out when no certificate of certs is its issuer and
     * verifies its signature, or when it has no nextUpdate.
     */
    public static void addRefCrl(LinkedList<RefCRL> refCrls, CRL crl, LinkedList<Certificate> certs) throws CapiException {
        X509CRL x509Crl = crl.getInternalCRL();
        if (x509Crl.getNextUpdate() == null || !hasVerifyingIssuer(crl, certs)) {
            return;
        }
        RefCRL refCrl = new RefCRL();
        refCrl.setNextUpdate(x509Crl.getNextUpdate());
        for (Certificate cert : certs) {
            if (!cert.getInternalCert().getIssuerX500Principal().equals(x509Crl.getIssuerX500Principal())) {
                continue;
            }
            BigInteger serial = cert.getSerialNumber();
            VerifiedSerial verified = new VerifiedSerial();
            verified.setSerial(serial.toString(16));
            X509CRLEntry entry = x509Crl.getRevokedCertificate(serial);
            if (entry != null) {
                verified.setRevoked(true);
                verified.setRevocationDate(entry.getRevocationDate());
                verified.setReasonCode(crl.getReasonCode(serial));
            }
            refCrl.getVerifiedSerial().add(verified);
        }
        refCrls.add(refCrl);
    }

    private static boolean hasVerifyingIssuer(CRL crl, LinkedList<Certificate> certs) {
        for (Certificate cert : certs) {
            if (cert.getInternalCert().getSubjectX500Principal().equals(crl.getInternalCRL().getIssuerX500Principal())) {
                try {
                    crl.verify(cert.getDerEncoded());
                    return true;
                } catch (CapiException e) {
                    // another certificate with the same subject may be the issuer
                }
            }
        }
        return false;
    }
}
