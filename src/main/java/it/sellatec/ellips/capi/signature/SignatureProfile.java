package it.sellatec.ellips.capi.signature;

/**
 * Signature profiles a signature can be built for. AGID_ID_AUTH_REST_02 signs the request
 * itself, so a signature with this profile may have no input document.
 */
public enum SignatureProfile {
	AGID_ID_AUTH_REST_02
}
