package zalmeno.validator.bean;

import zalmeno.validator.constants.StatusValidation;

import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Revocation status of a certificate found in the CRLs or OCSP responses embedded in a document.
 * The validation type is NONE until one of them covers the certificate.
 */
public class CertStatusValidation {
	private StatusValidation validationType = StatusValidation.NONE;
	private RefCRL crl;
	private BasicOCSPResp ocsp;
	private boolean revoked;
	private Date revocationDate;
	private int reasonCode;

	public StatusValidation getValidationType() {
		return validationType;
	}

	public void setValidationType(StatusValidation validationType) {
		this.validationType = validationType;
	}

	public RefCRL getCrl() {
		return crl;
	}

	public void setCrl(RefCRL crl) {
		this.crl = crl;
	}

	public BasicOCSPResp getOcsp() {
		return ocsp;
	}

	public void setOcsp(BasicOCSPResp ocsp) {
		this.ocsp = ocsp;
	}

	public boolean isRevoked() {
		return revoked;
	}

	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}
}
