package zalmeno.validator.constants;

/**
 * Format of a parsed signature; TST is a timestamp token.
 */
public enum SignatureFormat {
	CADES,
	PADES,
	XADES,
	TST
}
