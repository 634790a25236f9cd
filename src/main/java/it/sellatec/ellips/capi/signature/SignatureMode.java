package it.sellatec.ellips.capi.signature;

/**
 * Where the signature stands with respect to the signed content.
 */
public enum SignatureMode {
	ENVELOPED,
	ENVELOPING,
	DETACHED
}
