package it.sellatec.ellips.capi.core;

/**
 * Place of a certificate in a chain, as given by Certificate.getCertificateType().
 */
public enum CertificateType {
	/** The type could not be determined. */
	UNKNOWN,
	/** CA certificate signed by its own key. */
	ROOT_CA,
	/** CA certificate signed by another CA. */
	INTERMEDIATE_CA,
	/** Certificate that is not a CA and is signed by its own key. */
	SELFSIGNED,
	/** Certificate that is not a CA and is signed by a CA. */
	END_ENTITY
}
