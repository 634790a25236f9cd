package zalmeno.dts.util;

/**
 * A timestamp token that cannot be read or checked.
 */
public class ApiGeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiGeneralException(String message) {
		super(message);
	}

	public ApiGeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
