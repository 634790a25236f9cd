package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.InputStream;

/**
 * Helper class to generate a timestamp with the API of the other generators.
 */
public class TimeStampGenerator extends BaseGenerator<TimeStampOptions> {

	/**
	 * Shortcut method to generate a timestamp on a given stream.
	 *
	 * @param tsaOpts the timestamp options.
	 * @param is an input stream with the data to be stamped
	 * @return the timestamp token.
	 */
	public static byte[] timestamp(TimeStampOptions tsaOpts, InputStream is) throws CapiException {
		// A fresh generator per call keeps the stream and token from being shared between calls.
		final TimeStampGenerator tsaGen = new TimeStampGenerator();

		tsaGen.inputStream = is;
		tsaGen.generate(tsaOpts);		
		// Holds the token that doGenerate stored during generate.
		return tsaGen.timestampToken;
	}

	/**
     * Hook for custom validation of parameters.
     *
     * @param params the parameters.
     */
    @Override
    public void validateOptions(TimeStampOptions params) throws CapiException {}

	@Override
	protected void doGenerate() throws CapiException {
		// The stream is handed to the TSA client together with the full options.
		timestampToken = this.options.getTSAClient().stampEx(inputStream, options);
	}
	private InputStream inputStream;
	private byte[] timestampToken = null;
}
