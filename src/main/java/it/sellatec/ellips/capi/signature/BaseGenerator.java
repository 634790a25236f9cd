package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public abstract class BaseGenerator<T> {
	
	protected static final Logger logger = 
	 		EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	// Input parameters
	protected T options;


    /**
     * Given generation options will validate them.
     * 
     * @param options the generation options
     * @throws CapiException in case of generation errors
     */
	public abstract void validateOptions(T options) throws CapiException;

	/**
	 * Generate signature, assuming that a previous call to
	 * validateOptions(T options) succeeded
	 * 
	 * @see validateOptions(T options)
	 * 
	 * 
	 * @throws CapiException in case of generation errors
	 */
	protected abstract void doGenerate() throws CapiException;
	
    /**
     * Generate signature
     * 
     * @param options the generation options
     * @throws CapiException in case of generation errors
     */
	public void generate(T options) throws CapiException {
		this.options = options;
		validateOptions(this.options);
		doGenerate();
	}
}
