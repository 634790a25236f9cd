/*
 * Holds the outcome of one CRL revocation check: the CRL used, whether the certificate is revoked,
 * and when and why. Only invalidityReason can be read back in this class.
 */
package zalmeno.validator.x509status;

import java.util.Date;

/**
 * Result of one CRL revocation check.
 */
public class RevocationBean {

    private CrlBean crlBean;
    private String crlStatus;
    private boolean certRevoked;
    private Date revocationDate;
    private String revocationReason;
    /**
     * Initialised to an empty string, so getInvalidityReason returns "" rather than null until a
     * setter replaces it.
     */
    private String invalidityReason = "";

    public void setCrlBean(CrlBean crlBean) {
        this.crlBean = crlBean;
    }

    public void setCrlStatus(String crlStatus) {
        this.crlStatus = crlStatus;
    }

    public void setCertRevoked(boolean certRevoked) {
        this.certRevoked = certRevoked;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public void setRevocationReason(String revocationReason) {
        this.revocationReason = revocationReason;
    }

    public String getInvalidityReason() {
        return invalidityReason;
    }

    public void setInvalidityReason(String invalidityReason) {
        this.invalidityReason = invalidityReason;
    }
}
