/*
 * Creates the provider lazily on the first call; synchronized so concurrent first callers all
 * receive the same instance.
 */
package it.sellatec.ellips.capi.provider;

import java.security.Provider;

/**
 * Holds the one {@link SellatecProvider} instance.
 */
public class SellatecSingleton {

	private static Provider sellatecProvider = null;

	public static synchronized Provider getSellatecProvider() {
		if (sellatecProvider == null)
			sellatecProvider = new SellatecProvider();
		return sellatecProvider;
	}
}
