package it.sellatec.ellips.capi.core;

import zalmeno.tsl.CertChain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.util.encoders.Base64;

/**
 * An X.509 certificate with the details the library reads from it. Distinguished names are given
 * in the form of X500Principal.toString(), e.g. "CN=Mario Rossi, O=Example, C=IT", for the subject
 * and the issuer alike. The chain validated for the certificate can be stored on it.
 */
public class Certificate {

	private final X509Certificate cert;
	private CertChain validatedChain;
	private CertificateType certificateType;

	/**
	 * @param data the certificate as DER, PEM or Base64 text (whitespace and line breaks allowed)
	 */
	public Certificate(byte[] data) throws CapiException {
		if (data == null)
			throw new CapiException("Null certificate", 1001);
		int i = 0;
		while (i < data.length && Character.isWhitespace(data[i]))
			i++;
		if (i == data.length)
			throw new CapiException("Empty certificate", 1001);
		byte[] encoded = data;
		try {
			// DER starts with a SEQUENCE and PEM with "-----"; anything else is taken as Base64
			if (data[i] != 0x30 && data[i] != '-')
				encoded = Base64.decode(data);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", ProvUtils.bcProvider);
			cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			throw new CapiException("Invalid certificate: " + e.getMessage(), 1001, e);
		}
		if (cert == null)
			throw new CapiException("Invalid certificate", 1001);
	}

	public Certificate(X509Certificate cert) {
		this.cert = cert;
	}

	public X509Certificate getInternalCert() {
		return cert;
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public String getSubjectDN() {
		return cert.getSubjectX500Principal().toString();
	}

	public String getIssuerDN() {
		return cert.getIssuerX500Principal().toString();
	}

	public X500Name getX500IssuerName() {
		return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	/**
	 * The display name: the subject common name, or the subject DN when there is none.
	 */
	public String getName() throws CapiException {
		String cn = getSubjectCommonName();
		return cn != null ? cn : getSubjectDN();
	}

	/**
	 * Whether the certificate is known as one of a remote signature (RS) service, whose signed
	 * signing-time can be trusted. No certificate parsed here is: always false.
	 */
	public boolean isRsVerified() {
		return false;
	}

	/**
	 * @return the subject common name, or null when there is none
	 */
	public String getSubjectCommonName() throws CapiException {
		return commonName(cert.getSubjectX500Principal());
	}

	/**
	 * @return the issuer common name, or null when there is none
	 */
	public String getIssuerCommonName() throws CapiException {
		return commonName(cert.getIssuerX500Principal());
	}

	private static String commonName(X500Principal principal) throws CapiException {
		try {
			RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
			if (rdns.length == 0)
				return null;
			ASN1Encodable value = rdns[0].getFirst().getValue();
			return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
		} catch (RuntimeException e) {
			throw new CapiException("Invalid distinguished name: " + e.getMessage(), 1003, e);
		}
	}

	/**
	 * Root and intermediate CAs have the basic constraints CA flag; a certificate is self-signed
	 * when its issuer is its subject and its own key verifies its signature. UNKNOWN when the
	 * signature cannot be checked.
	 */
	public CertificateType getCertificateType() {
		if (certificateType == null) {
			boolean ca = cert.getBasicConstraints() >= 0;
			try {
				boolean selfSigned = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
						&& !isAltered(this);
				if (ca)
					certificateType = selfSigned ? CertificateType.ROOT_CA : CertificateType.INTERMEDIATE_CA;
				else
					certificateType = selfSigned ? CertificateType.SELFSIGNED : CertificateType.END_ENTITY;
			} catch (CapiException e) {
				certificateType = CertificateType.UNKNOWN;
			}
		}
		return certificateType;
	}

	/**
	 * Succeeds when the signature of this certificate verifies with the key of issuer.
	 */
	public void verify(Certificate issuer) throws CapiException {
		if (isAltered(issuer))
			throw new CapiException("The certificate is not signed by " + issuer.getSubjectDN(), 3010);
	}

	/**
	 * @return true when the signature of this certificate does not verify with the key of issuer
	 * @throws CapiException when the check cannot be done
	 */
	public boolean isAltered(Certificate issuer) throws CapiException {
		try {
			cert.verify(issuer.getPublicKey());
			return false;
		} catch (SignatureException | InvalidKeyException e) {
			return true;
		} catch (GeneralSecurityException e) {
			throw new CapiException("Unable to verify the certificate signature: " + e.getMessage(), 1003, e);
		}
	}

	/**
	 * @return the extension value, or null when the certificate does not have it
	 */
	private ASN1Primitive getExtension(ASN1ObjectIdentifier oid) throws IOException {
		byte[] value = cert.getExtensionValue(oid.getId());
		if (value == null)
			return null;
		return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets());
	}

	/**
	 * @return the caIssuers address of the authority information access, an http one when there
	 *         are several, or null
	 */
	public String getCaIssuer() {
		String found = null;
		try {
			ASN1Primitive aia = getExtension(Extension.authorityInfoAccess);
			if (aia == null)
				return null;
			for (AccessDescription ad : AuthorityInformationAccess.getInstance(aia).getAccessDescriptions()) {
				GeneralName location = ad.getAccessLocation();
				if (ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
						&& location.getTagNo() == GeneralName.uniformResourceIdentifier) {
					String url = ((ASN1String) location.getName()).getString();
					if (url.toLowerCase().startsWith("http"))
						return url;
					if (found == null)
						found = url;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return found;
	}

	/**
	 * @return the key identifier of the authority key identifier extension, or null
	 */
	public byte[] getAuthorityKeyIdentifier() {
		try {
			ASN1Primitive aki = getExtension(Extension.authorityKeyIdentifier);
			return aki == null ? null : AuthorityKeyIdentifier.getInstance(aki).getKeyIdentifier();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the subject key identifier, or null
	 */
	public byte[] getSubjectKeyIdentifier() {
		try {
			ASN1Primitive ski = getExtension(Extension.subjectKeyIdentifier);
			return ski == null ? null : SubjectKeyIdentifier.getInstance(ski).getKeyIdentifier();
		} catch (Exception e) {
			return null;
		}
	}

	public CertChain getValidatedChain() {
		return validatedChain;
	}

	public void setValidatedChain(CertChain validatedChain) {
		this.validatedChain = validatedChain;
	}

	/**
	 * @return the URIs of the CRL distribution points; empty when there are none
	 */
	public String[] getCdpURLs() throws CapiException {
		List<String> urls = new ArrayList<String>();
		try {
			ASN1Primitive cdp = getExtension(Extension.cRLDistributionPoints);
			if (cdp != null) {
				for (DistributionPoint dp : CRLDistPoint.getInstance(cdp).getDistributionPoints()) {
					DistributionPointName dpn = dp.getDistributionPoint();
					if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME)
						continue;
					for (GeneralName name : GeneralNames.getInstance(dpn.getName()).getNames()) {
						if (name.getTagNo() == GeneralName.uniformResourceIdentifier)
							urls.add(((ASN1String) name.getName()).getString());
					}
				}
			}
		} catch (Exception e) {
			throw new CapiException("Invalid CRL distribution points: " + e.getMessage(), 1003, e);
		}
		return urls.toArray(new String[0]);
	}

	public byte[] getDerEncoded() throws CapiException {
		try {
			return cert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CapiException("Unable to encode the certificate", 1003, e);
		}
	}

	/**
	 * @return true when the certificate has the extension and it is critical
	 */
	public boolean isCritical(String oid) {
		Set<String> critical = cert.getCriticalExtensionOIDs();
		return critical != null && critical.contains(oid);
	}

	/**
	 * @return the key usage as a bitmask where bit i is bit i of the RFC 5280 KeyUsage
	 *         (digitalSignature = 1, nonRepudiation = 2, keyEncipherment = 4, dataEncipherment = 8,
	 *         keyAgreement = 16, keyCertSign = 32, cRLSign = 64, encipherOnly = 128,
	 *         decipherOnly = 256); 0 when absent
	 */
	public int getKeyUsage() {
		boolean[] ku = cert.getKeyUsage();
		int mask = 0;
		if (ku != null) {
			for (int i = 0; i < ku.length; i++) {
				if (ku[i])
					mask |= 1 << i;
			}
		}
		return mask;
	}

	/**
	 * @return the extended key usage OIDs; empty when absent
	 */
	public String[] getExtendedKeyUsage() throws CapiException {
		try {
			List<String> eku = cert.getExtendedKeyUsage();
			return eku == null ? new String[0] : eku.toArray(new String[0]);
		} catch (CertificateParsingException e) {
			throw new CapiException("Invalid extended key usage", 1003, e);
		}
	}

	/**
	 * True for an authentication certificate, such as the one of a Carta Nazionale dei Servizi: its
	 * extended key usage includes client authentication.
	 */
	public boolean isCNSAuthentication() throws CapiException {
		return Arrays.asList(getExtendedKeyUsage()).contains(KeyPurposeId.id_kp_clientAuth.getId());
	}

	/**
	 * True when the QC statements declare the certificate qualified (ETSI QcCompliance).
	 */
	public boolean isCompliant() {
		try {
			ASN1Primitive statements = getExtension(Extension.qCStatements);
			if (statements == null)
				return false;
			for (ASN1Encodable statement : ASN1Sequence.getInstance(statements)) {
				if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance
						.equals(QCStatement.getInstance(statement).getStatementId()))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * @return the key size in bits: the modulus of an RSA key, the order of an EC key, the prime of
	 *         a DSA key; 0 for other keys
	 */
	public int getKeyLength() {
		PublicKey key = cert.getPublicKey();
		if (key instanceof RSAPublicKey)
			return ((RSAPublicKey) key).getModulus().bitLength();
		if (key instanceof ECPublicKey)
			return ((ECPublicKey) key).getParams().getOrder().bitLength();
		if (key instanceof DSAPublicKey)
			return ((DSAPublicKey) key).getParams().getP().bitLength();
		return 0;
	}

	/**
	 * Two certificates are equal when their encodings are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Certificate))
			return false;
		try {
			return Arrays.equals(cert.getEncoded(), ((Certificate) obj).cert.getEncoded());
		} catch (CertificateEncodingException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		try {
			return Arrays.hashCode(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			return 0;
		}
	}
}
