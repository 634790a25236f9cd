/*
 * Mutable holder for a certificate's revocation, trust and validity results, with no logic of its
 * own. Setters store values as given and never keep the flags consistent with one another, so
 * setting certRevoked leaves certValid unchanged. Every boolean starts false, so a new status
 * reads as not valid, not trusted and not revoked.
 */
package zalmeno.validator.x509status;

import java.util.Date;

/**
 * Revocation and validity status of a certificate, as held by ValidatedCertificate.
 */
public class CertificateStatus {

    private boolean certRevoked;
    private boolean certTimeValid;
    private boolean certCorrupted;
    private boolean certTrusted;
    private boolean certValid;
    /**
     * Null until a setter stores a date; nothing ties it to certRevoked.
     */
    private Date revocationDate;
    private String revocationReason;
    /**
     * Starts as an empty string, unlike the other text fields, which stay null until set.
     */
    private String invalidityReason = "";
    private String crlStatus;
    private String verificationType;
    private CrlBean crlBean;
    private boolean checkAnotherHelper;

    public boolean getCertRevoked() {
        return certRevoked;
    }

    public void setCertRevoked(boolean certRevoked) {
        this.certRevoked = certRevoked;
    }

    public boolean getCertTimeValid() {
        return certTimeValid;
    }

    public void setCertTimeValid(boolean certTimeValid) {
        this.certTimeValid = certTimeValid;
    }

    public boolean getCertCorrupted() {
        return certCorrupted;
    }

    public void setCertCorrupted(boolean certCorrupted) {
        this.certCorrupted = certCorrupted;
    }

    public boolean getCertTrusted() {
        return certTrusted;
    }

    public void setCertTrusted(boolean certTrusted) {
        this.certTrusted = certTrusted;
    }

    public boolean getCertValid() {
        return certValid;
    }

    public void setCertValid(boolean certValid) {
        this.certValid = certValid;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * The Date object is stored by reference, so later changes to it show through the getter.
     */
    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(String revocationReason) {
        this.revocationReason = revocationReason;
    }

    public String getInvalidityReason() {
        return invalidityReason;
    }

    /**
     * Accepts null, which replaces the empty default.
     */
    public void setInvalidityReason(String invalidityReason) {
        this.invalidityReason = invalidityReason;
    }

    public String getCrlStatus() {
        return crlStatus;
    }

    public void setCrlStatus(String crlStatus) {
        this.crlStatus = crlStatus;
    }

    public String getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(String verificationType) {
        this.verificationType = verificationType;
    }

    public CrlBean getCrlBean() {
        return crlBean;
    }

    public void setCrlBean(CrlBean crlBean) {
        this.crlBean = crlBean;
    }

    public boolean isCheckAnotherHelper() {
        return checkAnotherHelper;
    }

    public void setCheckAnotherHelper(boolean checkAnotherHelper) {
        this.checkAnotherHelper = checkAnotherHelper;
    }
}
