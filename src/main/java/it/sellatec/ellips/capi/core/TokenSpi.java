package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Security;

/**
 * A cryptographic token (smart card, remote signing server...): it holds certificates and keys and
 * signs with keys that never leave it. Keys it hands out are Sellatec_PrivateKey objects bound to
 * it, which the Sellatec provider signs with through doSign.
 */
public abstract class TokenSpi {

	/**
	 * Registers the BouncyCastle and Sellatec providers with the JCA, so they can also be found by
	 * name; a provider already registered is left as it is.
	 */
	protected void initProviders(TokenSpi token) {
		Security.addProvider(ProvUtils.bcProvider);
		Security.addProvider(ProvUtils.sellatecProvider);
	}

	public abstract void finalizeLib();

	public abstract void openSession(boolean rw, String pin) throws CapiException;

	public abstract void closeSession() throws CapiException;

	/**
	 * @return the certificate with this id, Base64-encoded DER, or null when there is none
	 */
	public abstract String getCert(String id) throws CapiException;

	public abstract PrivateKey getPrivateKey(String id) throws CapiException;

	public abstract String[] listObjects(String obj, byte type) throws CapiException;

	/**
	 * The padding code of doSign and doDecrypt for RSA with PKCS#1 v1.5 padding.
	 */
	public static final int PKCS1_PADDING = 1;

	/**
	 * Signs data with the key credId. For ECDSA data is the hash and padding 0, and the result is
	 * the raw r||s. For RSA data is the DER DigestInfo and padding PKCS1_PADDING, and the result is
	 * the PKCS#1 v1.5 signature.
	 */
	public abstract byte[] doSign(byte[] data, String credId, int padding) throws CapiException;

	public abstract byte[] doDecrypt(byte[] data, String credId, int padding) throws CapiException;
}
