package zalmeno.validator.constants;

/**
 * Profiles a document or certificate is validated against. ALL_PROFILES marks messages that hold
 * for every profile.
 */
public enum ValidationProfile {
	ALL_PROFILES,
	QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE,
	ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
	CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
	GRAPHOMETRIC_SIGNATURE_PROFILE
}
