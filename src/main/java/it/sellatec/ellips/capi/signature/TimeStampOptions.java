package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.tsa.TSAClient;

/**
 * Options for requesting a time stamp: the time-stamp authority's address, the account to use
 * there, the digest algorithm of the stamped data and the client that asks the authority.
 */
public class TimeStampOptions {

	private final TSAClient tsaClient = new TSAClient();
	private String tsaUrl = null;
	private String user = null;
	private String password = null;
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;

	/**
	 * 
	 * @return the client of the time-stamp authority
	 */
	public TSAClient getTSAClient() {
		return tsaClient;
	}

	/**
	 * 
	 * @return the http(s) address of the time-stamp authority
	 */
	public String getTSAUrl() {
		return tsaUrl;
	}

	/**
	 * 
	 * @param tsaUrl the http(s) address of the time-stamp authority
	 */
	public void setTSAUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}

	/**
	 * 
	 * @return the account's user name at the time-stamp authority, null for none
	 */
	public String getUser() {
		return user;
	}

	/**
	 * 
	 * @param user the account's user name at the time-stamp authority
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * 
	 * @return the account's password at the time-stamp authority
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 
	 * @param password the account's password at the time-stamp authority
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 
	 * @return the digest algorithm of the data sent to be stamped
	 */
	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * 
	 * @param digestAlgorithm the digest algorithm of the data sent to be stamped
	 */
	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
}
