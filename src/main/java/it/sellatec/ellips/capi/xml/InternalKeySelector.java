package it.sellatec.ellips.capi.xml;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;

/**
 * Selects the validation key from the certificates inside the signature's ds:KeyInfo/ds:X509Data.
 * The signer certificate is the one named by an X509IssuerSerial, or else the one that issued no
 * other certificate of the KeyInfo. When the KeyInfo holds no certificate, select throws
 * KeySelectorException, so the signature is reported as lacking its validation key.
 */
public class InternalKeySelector extends KeySelector {

	/**
	 * @param document the document holding the signature; the key is read from the KeyInfo alone,
	 *                 so no parsing of the document is done
	 */
	public InternalKeySelector(Document document) {
	}

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo == null)
			throw new KeySelectorException("Null KeyInfo");

		List<X509Certificate> certificates = new ArrayList<>();
		List<X509IssuerSerial> issuerSerials = new ArrayList<>();
		for (Object info : keyInfo.getContent()) {
			if (info instanceof X509Data) {
				for (Object item : ((X509Data) info).getContent()) {
					if (item instanceof X509Certificate)
						certificates.add((X509Certificate) item);
					else if (item instanceof X509IssuerSerial)
						issuerSerials.add((X509IssuerSerial) item);
				}
			}
		}

		X509Certificate signer = selectSigner(certificates, issuerSerials);
		if (signer == null)
			throw new KeySelectorException("No signer X509Certificate in KeyInfo");

		return new InternalKeySelectorResult(signer, certificates);
	}

	private static X509Certificate selectSigner(List<X509Certificate> certificates,
			List<X509IssuerSerial> issuerSerials) {
		for (X509IssuerSerial issuerSerial : issuerSerials) {
			for (X509Certificate certificate : certificates) {
				if (certificate.getSerialNumber().equals(issuerSerial.getSerialNumber())
						&& sameName(certificate.getIssuerX500Principal(), issuerSerial.getIssuerName()))
					return certificate;
			}
		}
		// The leaf: a certificate that is not the issuer of another certificate of the list
		for (X509Certificate candidate : certificates) {
			boolean issuer = false;
			for (X509Certificate other : certificates) {
				if (other != candidate && !other.getSubjectX500Principal().equals(other.getIssuerX500Principal())
						&& other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal()))
					issuer = true;
			}
			if (!issuer)
				return candidate;
		}
		return certificates.isEmpty() ? null : certificates.get(0);
	}

	private static boolean sameName(X500Principal principal, String name) {
		try {
			return principal.equals(new X500Principal(name));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * The selected key with the signer certificate and all the certificates of the KeyInfo.
	 */
	public static class InternalKeySelectorResult implements KeySelectorResult {

		private final X509Certificate x509;
		private final List<X509Certificate> x509List;

		InternalKeySelectorResult(X509Certificate x509, List<X509Certificate> x509List) {
			this.x509 = x509;
			this.x509List = x509List;
		}

		@Override
		public Key getKey() {
			return x509.getPublicKey();
		}

		public X509Certificate getX509() {
			return x509;
		}

		public List<X509Certificate> getX509List() {
			return x509List;
		}
	}
}
