package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A private key that stays on a token: it holds no private material, only its alias on the token,
 * the public key of its certificate and the token (crypto device) that signs with it.
 */
public class Sellatec_PrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final String alias;
	private PublicKey publicInfo;
	private transient TokenSpi cryptoDev;

	public Sellatec_PrivateKey(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setPublicInfo(PublicKey publicInfo) {
		this.publicInfo = publicInfo;
	}

	public TokenSpi getCryptoDev() {
		return cryptoDev;
	}

	public void setCryptoDev(TokenSpi cryptoDev) {
		this.cryptoDev = cryptoDev;
	}

	/**
	 * The algorithm of the public key set with setPublicInfo, or null when none is set.
	 */
	@Override
	public String getAlgorithm() {
		return publicInfo == null ? null : publicInfo.getAlgorithm();
	}

	/**
	 * There is no encoding: the private material never leaves the token.
	 */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
