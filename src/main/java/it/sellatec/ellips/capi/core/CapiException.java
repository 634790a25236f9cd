package it.sellatec.ellips.capi.core;

/**
 * Checked error of the library. Besides the message it carries a numeric code (e.g. 1001 invalid
 * parameter, 1003 internal error, 1004 operation not supported by the token).
 */
public class CapiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CapiException(String msg, int code) {
		super(msg);
		this.errorCode = code;
	}

	public CapiException(String msg, int code, Throwable cause) {
		super(msg, cause);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
