package zalmeno.validator;

/**
 * Where a validation date comes from.
 */
public enum DateSource {
	/** the system clock at validation time */
	SYSTEM,
	/** the time of a timestamp token */
	TIMESTAMP,
	/** the date given by the caller */
	CUSTOM,
	/** the signed signing-time of a signer whose certificate is RS-verified */
	RSVERIFIED
}
