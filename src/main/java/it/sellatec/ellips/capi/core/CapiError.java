package it.sellatec.ellips.capi.core;

/**
 * Unchecked twin of CapiException, for code that may not throw a checked exception (e.g. a
 * SignatureSpi). It keeps the numeric code, taken from the wrapped CapiException when there is one.
 */
public class CapiError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CapiError(CapiException cause) {
		super(cause.getMessage(), cause);
		this.errorCode = cause.getErrorCode();
	}

	public CapiError(String msg, int code) {
		super(msg);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
