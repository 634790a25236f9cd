/*
 * Holds the result of checking one X.509 certificate as a JSON-ready bean. It combines text fields
 * copied from a library Certificate, a link to the issuer's own wrapper, and a CertificateStatus
 * that is created lazily and holds the revocation, time, trust and CRL outcomes. newInstance fills
 * the descriptive fields, and the status setters fill the outcomes afterwards. Each status setter
 * creates the status on first use. Until then, most status getters throw CapiException code 30005,
 * so status checks must run before those getters are read.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.CrlBean;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValidatedCertificate extends ValidatedBean
{
	private String certSerial=null;
	private String certNotBefore=null;
	private String certNotAfter=null;
	private String certSubject=null;
	private String certIssuer=null;
	private String certName=null;
	/**
	 * The issuer's own wrapper, so a chain can be walked by calling getIssuer repeatedly; it stays
	 * null until setIssuer links it.
	 */
	private ValidatedCertificate issuer;
	/**
	 * Stays null until a status setter or getInvalidityReason creates it; while it is null, the
	 * status getters throw code 30005.
	 */
	private CertificateStatus status=null;
	/**
	 * The source certificate, kept out of JSON by the getter annotation; equals depends on it
	 * being set.
	 */
	private Certificate cert=null;
	/**
	 * Kept outside the status object, so it can be read without the status check having run;
	 * newInstance copies it from the certificate.
	 */
	private boolean rsVerified=false;

	@JsonIgnore
	public Certificate getCert() {
		return cert;
	}

	public void setCert(Certificate cert) {
		this.cert = cert;
	}

	
	public String getCertSerial() {
		return certSerial;
	}

	public void setCertSerial(String certSerial) {
		this.certSerial = certSerial;
	}

	public String getCertNotBefore() {
		return certNotBefore;
	}

	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = certNotBefore;
	}

	public String getCertNotAfter() {
		return certNotAfter;
	}

	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}

	public String getCertSubject() {
		return certSubject;
	}

	public void setCertSubject(String certSubject) {
		this.certSubject = certSubject;
	}

	public String getCertIssuer() {
		return certIssuer;
	}

	public void setCertIssuer(String certIssuer) {
		this.certIssuer = certIssuer;
	}

	public ValidatedCertificate getIssuer()
	{
		return issuer;
	}
	
	public void setIssuer(ValidatedCertificate issuer)
	{
		this.issuer=issuer;
	}

	public String getCertName() {
		return certName;
	}

	public void setCertName(String certName) {
		this.certName = certName;
	}

	/**
	 * Throws instead of returning false when no status exists, so an unchecked certificate is
	 * never reported as not revoked.
	 */
	public boolean isCertRevoked() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCertRevoked();
	}

	/**
	 * Every status setter follows this pattern: create an empty CertificateStatus if none exists,
	 * then store the value. After any one setter call, all status getters stop throwing and return
	 * whatever the status holds for fields not yet set.
	 */
	public void setCertRevoked(boolean revoked) {
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCertRevoked(revoked);
	}

	public boolean isCertTimeValid() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCertTimeValid();
	}

	public void setCertTimeValid(boolean timeValid) {
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCertTimeValid(timeValid);
	}

	public boolean isCertCorrupted() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCertCorrupted();
	}

	public void setCertCorrupted(boolean corrupted)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCertCorrupted(corrupted);
	}

	public boolean isCertTrusted() throws CapiException {
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCertTrusted();
	}

	public void setCertTrusted(boolean trusted)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCertTrusted(trusted);
	}

	public boolean isCertValid() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCertValid();
	}

	public void setCertValid(boolean valid)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCertValid(valid);
	}

	public boolean isRsVerified() throws CapiException
	{
		return this.rsVerified;
	}

	public void setRsVerified(boolean rsVerified)
	{
		this.rsVerified=rsVerified;
	}
	
	public Date getRevocationDate() throws CapiException {
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getRevocationDate();
	}

	public void setRevocationDate(Date revocationDate)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setRevocationDate(revocationDate);
	}

	public String getRevocationReason() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getRevocationReason();
	}

	public void setRevocationReason(String revocationReason)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setRevocationReason(revocationReason);
	}

	/**
	 * Unlike the other status getters, this one creates an empty status instead of throwing.
	 * Calling it therefore also stops the other getters from throwing, and they then return the
	 * empty status's values.
	 */
	public String getInvalidityReason() throws CapiException
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		return this.status.getInvalidityReason();
	}

	public void setInvalidityReason(String invalidityReason)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setInvalidityReason(invalidityReason);
	}

	public String getCrlStatus() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCrlStatus();
	}

	public void setCrlStatus(String crlStatus)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCrlStatus(crlStatus);
	}

	public String getVerificationType() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getVerificationType();
	}

	public void setVerificationType(String verificationType)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setVerificationType(verificationType);
	}

	public CrlBean getCrlBean() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.getCrlBean();
	}

	public void setCrlBean(CrlBean crlBean)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCrlBean(crlBean);
	}
	
	public boolean isCheckAnotherHelper() throws CapiException
	{
		if (this.status==null)
		{
			throw new CapiException("Undefined certificate status. CRL/OCSPHelper was not called",30005);
		}
		else
			return this.status.isCheckAnotherHelper();
	}

	public void setCheckAnotherHelper(boolean checkAnotherHelper)
	{
		if (this.status==null)
		{
			this.status=new CertificateStatus();
		}
		this.status.setCheckAnotherHelper(checkAnotherHelper);
	}
	
	/**
	 * Builds a wrapper from a library certificate: issuer and subject DNs, validity bounds
	 * formatted as text, the serial number in hex, the name and the RS-verified flag. The status
	 * is left null, so the revocation and validity checks must still call the setters.
	 */
	public static ValidatedCertificate newInstance(Certificate cert){
		ValidatedCertificate certificate=new ValidatedCertificate();
		SimpleDateFormat dateFormat;
		try {
			// Gives day/month/year with 24-hour time and a zone abbreviation, rendered in
			// Constants.DEFAULT_TIMEZONE, so both validity bounds come out in the same zone.
			dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			dateFormat.setTimeZone(Constants.DEFAULT_TIMEZONE);
			// The certificate is stored first. If a later read throws, the wrapper still holds it,
			// and equals depends on that.
			certificate.setCert(cert);
			certificate.setCertIssuer(cert.getIssuerDN());
			certificate.setCertSubject(cert.getSubjectDN());
			certificate.setCertNotAfter(dateFormat.format(cert.getInternalCert().getNotAfter()));
			certificate.setCertNotBefore(dateFormat.format(cert.getInternalCert().getNotBefore()));
			// Util.bigIntToHexStr turns the BigInteger serial into a hex string for display and
			// JSON.
			certificate.setCertSerial(Util.bigIntToHexStr(cert.getSerialNumber()));
			certificate.setCertName(cert.getName());
			// If any call in this block throws CapiException, the fields after it keep their
			// defaults (null strings, rsVerified false), and the partly filled object is still
			// returned.
			certificate.setRsVerified(cert.isRsVerified());
		} catch (CapiException e) {
			// fields not yet read stay unset
		}
		return certificate;
	}

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their underlying internal certificates are equal, whatever
        // their status or text fields. Both sides must have a certificate set, because getCert()
        // is dereferenced on each.
        if (obj instanceof ValidatedCertificate && ((ValidatedCertificate)obj).getCert().getInternalCert().equals(this.getCert().getInternalCert())) {
            return true;
        }
        return false;
    }
}
