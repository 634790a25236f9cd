package zalmeno.validator.constants;

/**
 * Source of a certificate's revocation status: none found, an embedded CRL or an embedded OCSP
 * response.
 */
public enum StatusValidation {
	NONE,
	EMBEDDED_CRL,
	EMBEDDED_OCSP
}
