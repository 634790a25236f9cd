package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Error of the certificate database; a CapiException, so callers that catch CapiException catch it.
 */
public class CertDBException extends CapiException {

	private static final long serialVersionUID = 1L;

	public CertDBException(String msg, int code) {
		super(msg, code);
	}
}
