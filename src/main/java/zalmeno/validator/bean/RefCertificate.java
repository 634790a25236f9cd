package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.Certificate;

/**
 * A certificate embedded in a document. The id is the one the signature's reference uses; the
 * parsed certificate, when set, saves parsing the DER content again.
 */
public class RefCertificate {
	private String id;
	private byte[] content;
	private Certificate capiCertificate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	@JsonIgnore
	public Certificate getCapiCertificate() {
		return capiCertificate;
	}

	@JsonIgnore
	public void setCapiCertificate(Certificate capiCertificate) {
		this.capiCertificate = capiCertificate;
	}
}
