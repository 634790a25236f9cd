package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.security.PrivateKey;

/**
 * A software private key wrapped as a Sellatec key: the Sellatec signature classes sign with it
 * in software instead of asking a crypto device.
 */
public class PureSWKey extends Sellatec_PrivateKey {

	private final PrivateKey privateKeySpi;

	/**
	 * @param alias the key alias
	 * @param cryptoDev the token the key belongs to, null for none
	 * @param privateKeySpi the software key
	 */
	public PureSWKey(String alias, TokenSpi cryptoDev, PrivateKey privateKeySpi) {
		super(alias);
		setCryptoDev(cryptoDev);
		this.privateKeySpi = privateKeySpi;
	}

	public PrivateKey getPrivateKeySpi() {
		return privateKeySpi;
	}
}
