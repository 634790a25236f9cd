package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.tsa.TSAClient;

/**
 * Options for requesting a time stamp: the client of the time-stamp authority to ask.
 */
public class TimeStampOptions {

	private TSAClient tsaClient = null;

	/**
	 * 
	 * @return the client of the time-stamp authority
	 */
	public TSAClient getTSAClient() {
		return tsaClient;
	}

	/**
	 * 
	 * @param tsaClient the client of the time-stamp authority
	 */
	public void setTSAClient(TSAClient tsaClient) {
		this.tsaClient = tsaClient;
	}
}
