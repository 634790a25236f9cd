package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA providers the library passes explicitly: BouncyCastle, and the Sellatec provider that
 * signs with token-bound keys.
 */
public class ProvUtils {

	public static final Provider bcProvider = new BouncyCastleProvider();

	public static final Provider sellatecProvider = SellatecSingleton.getSellatecProvider();
}
