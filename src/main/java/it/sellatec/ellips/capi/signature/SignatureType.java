package it.sellatec.ellips.capi.signature;

/**
 * What a signature is built on.
 */
public enum SignatureType {
	DOCUMENT
}
