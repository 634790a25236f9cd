package it.sellatec.ellips.capi.core;

import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;

/**
 * An X.509 CRL with the address it was downloaded from. The issuer DN has the same form as
 * Certificate.getIssuerDN(). Formatted update dates are in Constants.DEFAULT_TIMEZONE; revocation
 * dates are in UTC, as Util.parseDate reads them.
 */
public class CRL {

	private final X509CRL crl;
	private String downloadedUrl;

	/**
	 * @param in the CRL as DER or PEM
	 */
	public CRL(InputStream in) throws CapiException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", ProvUtils.bcProvider);
			crl = (X509CRL) cf.generateCRL(in);
		} catch (Exception e) {
			throw new CapiException("Invalid CRL: " + e.getMessage(), 31006, e);
		}
		if (crl == null)
			throw new CapiException("Invalid CRL", 31006);
	}

	public CRL(byte[] data) throws CapiException {
		this(new ByteArrayInputStream(data));
	}

	/**
	 * Checks the CRL signature with the key of the issuer certificate.
	 *
	 * @param issuerCert the issuer certificate as DER
	 */
	public void verify(byte[] issuerCert) throws CapiException {
		Certificate issuer = new Certificate(issuerCert);
		try {
			crl.verify(issuer.getPublicKey());
		} catch (Exception e) {
			throw new CapiException("The CRL is not signed by " + issuer.getSubjectDN(), 31006, e);
		}
	}

	public String getIssuerDN() throws CapiException {
		return crl.getIssuerX500Principal().toString();
	}

	public X509CRL getInternalCRL() {
		return crl;
	}

	public String getThisUpdate(String pattern) {
		return format(crl.getThisUpdate(), pattern);
	}

	public String getNextUpdate(String pattern) throws CapiException {
		if (crl.getNextUpdate() == null)
			throw new CapiException("The CRL has no nextUpdate", 31006);
		return format(crl.getNextUpdate(), pattern);
	}

	private static String format(Date date, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
		return sdf.format(date);
	}

	public String getDownloadedUrl() {
		return downloadedUrl;
	}

	public void setDownloadedUrl(String downloadedUrl) {
		this.downloadedUrl = downloadedUrl;
	}

	/**
	 * @return the date of the ExpiredCertsOnCRL extension, or null
	 */
	public Date getExpiredCertsOnCRL() {
		byte[] value = crl.getExtensionValue(Extension.expiredCertsOnCRL.getId());
		if (value == null)
			return null;
		try {
			return ASN1GeneralizedTime.getInstance(ASN1OctetString.getInstance(value).getOctets()).getDate();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isRevoked(BigInteger serial) {
		return crl.getRevokedCertificate(serial) != null;
	}

	private X509CRLEntry getEntry(BigInteger serial) throws CapiException {
		X509CRLEntry entry = crl.getRevokedCertificate(serial);
		if (entry == null)
			throw new CapiException("Serial " + serial.toString(16) + " is not on the CRL", 1001);
		return entry;
	}

	/**
	 * @return the revocation date of the serial as yyyyMMddHHmmss in UTC
	 */
	public String getRevocationDate(BigInteger serial) throws CapiException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(getEntry(serial).getRevocationDate());
	}

	/**
	 * @return the CRLReason code of the serial (0 unspecified ... 10 aACompromise); 0 when the entry
	 *         gives none
	 */
	public int getReasonCode(BigInteger serial) throws CapiException {
		CRLReason reason = getEntry(serial).getRevocationReason();
		return reason == null ? 0 : reason.ordinal();
	}
}
