package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PublicKey;

/**
 * Client of a remote signing server, handed to {@link ExternalServerToken} by the library's caller
 * with setCurrent_helper.
 */
public interface ExternalServerHelper {

	void openSession(boolean rw, String pin) throws CapiException;

	void closeSession() throws CapiException;

	boolean isSessionOpen() throws CapiException;

	/**
	 * @return the Base64 DER certificate of the object, null if there is none
	 */
	String getCert(String id) throws CapiException;

	PublicKey getPublicKey(String id) throws CapiException;

	byte[] doSign(byte[] data, String credId, int padding) throws CapiException;

	String[] listObjects(String obj, byte type) throws CapiException;

	boolean exist(String id) throws CapiException;
}
