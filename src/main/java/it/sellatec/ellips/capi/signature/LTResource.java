package it.sellatec.ellips.capi.signature;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Long-term validation material of a signer: the chain certificates and the revocation data
 * (OCSP responses or CRLs) collected by {@link LTResourceResolver}.
 */
public class LTResource {

	private List<Certificate> certificates = new ArrayList<>();
	private List<OCSPResponse> ocspResponses = new ArrayList<>();
	private List<CRL> crls = new ArrayList<>();

	/**
	 * A certificate that is already held is not added again.
	 */
	public void addCert(Certificate certificate) {
		if (!certificates.contains(certificate))
			certificates.add(certificate);
	}

	public void addOcspResponse(OCSPResponse ocspResponse) {
		ocspResponses.add(ocspResponse);
	}

	public void addCrl(CRL crl) {
		crls.add(crl);
	}

	public List<Certificate> getCertificates() {
		return certificates;
	}

	public List<OCSPResponse> getOcspResponses() {
		return ocspResponses;
	}

	public List<CRL> getCrls() {
		return crls;
	}

	/**
	 * @return true once revocation data, an OCSP response or a CRL, has been collected
	 */
	public boolean isResolved() {
		return !ocspResponses.isEmpty() || !crls.isEmpty();
	}
}
