package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.InputStream;

/**
 * Client of a time-stamp authority (RFC 3161).
 */
public class TSAClient {

	/**
	 * Time-stamps the data read from the stream.
	 * 
	 * @param data the data to stamp
	 * @param options the time stamp options
	 * @return the DER time stamp token
	 * @throws CapiException when no token can be had
	 */
	public byte[] stampEx(InputStream data, TimeStampOptions options) throws CapiException {
		throw new CapiException("Time stamp service not available", 1004);
	}
}
