/*
 * Options bean that adds key store access data and signing flags to BaseSignatureOptions.
 * SignatureGenerator reads the key store, alias and password to load the signer certificate and
 * key. It reads signWithExpiredCertificate to decide whether to skip the expiry check. Every field
 * starts as null or false.
 */
package it.sellatec.ellips.capi.signature;

import java.security.KeyStore;
import java.util.Date;

public class SignatureOptions extends BaseSignatureOptions {

	private KeyStore keyStore = null;
	private String alias = null;
	/**
	 * When left null, SignatureGenerator.retrieveKey asks the key store for the key with a null
	 * password.
	 */
	private String keyStorePassword = null;
	private Date signingTime = null;
	private boolean includeCertificateChain = false;
	/**
	 * While false, sign and addSign reject a signer certificate whose notAfter date has passed,
	 * throwing code 30000.
	 */
	private boolean signWithExpiredCertificate = false;

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public boolean isIncludeCertificateChain() {
		return includeCertificateChain;
	}

	public void setIncludeCertificateChain(boolean includeCertificateChain) {
		this.includeCertificateChain = includeCertificateChain;
	}

	public boolean isSignWithExpiredCertificate() {
		return signWithExpiredCertificate;
	}

	public void setSignWithExpiredCertificate(boolean signWithExpiredCertificate) {
		this.signWithExpiredCertificate = signWithExpiredCertificate;
	}
}
