package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PublicKey;

/**
 * The helper of a token with no remote signing server: it has no certificates and no objects, and
 * it cannot sign.
 */
public class DummyExternalServerHelper implements ExternalServerHelper {

	public void openSession(boolean rw, String pin) throws CapiException {
	}

	public void closeSession() throws CapiException {
	}

	public boolean isSessionOpen() throws CapiException {
		return false;
	}

	public String getCert(String id) throws CapiException {
		return null;
	}

	public PublicKey getPublicKey(String id) throws CapiException {
		return null;
	}

	public byte[] doSign(byte[] data, String credId, int padding) throws CapiException {
		throw new CapiException("No remote signature server configured", 1004);
	}

	public String[] listObjects(String obj, byte type) throws CapiException {
		return new String[0];
	}

	public boolean exist(String id) throws CapiException {
		return false;
	}
}
