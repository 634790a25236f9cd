package zalmeno.validator.constants;

/**
 * Signature formats a step applies to (see StepContext). ALL_SIGNATURE_FORMATS has no single
 * format, so its getFormat() is null.
 */
public enum ValidationSignatureFormats {
	CADES(SignatureFormat.CADES),
	PADES(SignatureFormat.PADES),
	XADES(SignatureFormat.XADES),
	TST(SignatureFormat.TST),
	ALL_SIGNATURE_FORMATS(null);

	private final SignatureFormat format;

	private ValidationSignatureFormats(SignatureFormat format) {
		this.format = format;
	}

	public SignatureFormat getFormat() {
		return format;
	}
}
