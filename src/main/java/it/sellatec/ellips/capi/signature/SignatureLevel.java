package it.sellatec.ellips.capi.signature;

/**
 * Signature levels, from the basic signature to the archival one. Callers compare levels with
 * compareTo, so the declaration order is the order of the levels.
 */
public enum SignatureLevel {
	BES,
	T,
	LT,
	LTA
}
