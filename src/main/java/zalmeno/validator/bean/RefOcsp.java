package zalmeno.validator.bean;

/**
 * An OCSP response embedded in a document, as the DER encoding of a BasicOCSPResponse.
 */
public class RefOcsp {
	private byte[] content;

	public byte[] getContent() {
		return content;
	}
}
