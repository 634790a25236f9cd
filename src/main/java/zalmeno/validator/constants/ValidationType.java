package zalmeno.validator.constants;

/**
 * What a validation step checks.
 */
public enum ValidationType {
	DOCUMENT,
	SIGNATURE,
	CERTIFICATE
}
