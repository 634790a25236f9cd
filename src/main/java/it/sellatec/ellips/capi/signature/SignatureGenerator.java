/*
 * Base for signature generators that runs shared checks and then hands off to subclass hooks. sign
 * and addSign first validate the options with parameterValidation. They then reject an expired
 * signer certificate unless the options allow one, and finally call innerSign or innerAddSign.
 * updateSign uses the looser updateParameterValidation and skips the expiry check. The retrieve
 * helpers read the signer certificate, private key and provider from the options' key store under
 * its alias, turning lookup failures into CapiException code 1003.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;

public abstract class SignatureGenerator<T extends SignatureOptions> extends BaseGenerator<T> {

	/**
     * Hook for custom validation of parameters.
     *
     * @param params the parameters.
     */
	@Override
    public void validateOptions(T params) throws CapiException {}

    /**
     * Validation must come first: checkCertificateExpiry dereferences params, its key store and
     * its alias, so null options would otherwise fail with a NullPointerException instead of code
     * 1001.
     */
    public final void sign(T params) throws CapiException {
        parameterValidation(params);
        checkCertificateExpiry(params);
        innerSign(params);
    }

    public final void addSign(T params) throws CapiException {
        parameterValidation(params);
        checkCertificateExpiry(params);
        innerAddSign(params);
    }

    /**
     * No expiry check runs here, and the update validation does not require an alias, key store or
     * digest.
     */
    public final void updateSign(T params) throws CapiException {
        updateParameterValidation(params);
        innerUpdateSign(params);
    }

    protected abstract void innerSign(T params) throws CapiException;

	protected abstract void innerAddSign(T params) throws CapiException;
	
	protected abstract void innerUpdateSign(T params) throws CapiException;
	
	/**
	 * Calls innerSign on the stored options directly; it runs neither parameterValidation nor
	 * checkCertificateExpiry itself.
	 */
	@Override
	protected void doGenerate() throws CapiException {
		innerSign(options);
	}

	/**
	 * A KeyStoreException becomes code 1003 with its cause attached. An unknown alias makes
	 * getCertificate return null, which also becomes 1003. A non-X.509 entry fails the cast with a
	 * ClassCastException, which is not wrapped.
	 */
	protected final X509Certificate retrieveCert(T params) throws CapiException {
		X509Certificate signerCert = null;
		try {
			signerCert = (X509Certificate) params.getKeyStore().getCertificate(params.getAlias());

		} catch (KeyStoreException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error: " + e.getMessage(), 1003, e);
		}
		if (signerCert == null)
			throw new CapiException("Internal error: unable to get signer X509 certificate", 1003);

		return signerCert;
	}

	protected final Certificate retrieveCertCapi(T params) throws CapiException {
		X509Certificate cert = retrieveCert(params);
		return new Certificate(cert);
	}
	
    /**
     * A null password is passed to getKey as a null char array. Any exception, including a failed
     * cast, becomes code 1003, and so does a null key.
     */
    protected final PrivateKey retrieveKey(T params) throws CapiException {
		PrivateKey privateKey = null;
		try {
			if (params.getKeyStorePassword() != null)
				privateKey = (PrivateKey) params.getKeyStore().getKey(params.getAlias(),
						params.getKeyStorePassword().toCharArray());
			else
				privateKey = (PrivateKey) params.getKeyStore().getKey(params.getAlias(), null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error: " + e.getMessage(), 1003, e);
		}
		if (privateKey == null)
			throw new CapiException("Internal error. Unable to get signer key", 1003);
		return privateKey;
	}

    protected final Provider retrieveProvider(T params) throws CapiException {
		return params.getKeyStore().getProvider();
	}

    /**
     * Callers must handle a null return. For example, level T with alwaysCreate false yields null,
     * while LT builds a resolver using the options' network config, or HTTP.defaultConfig when
     * that is null. Enum compareTo follows declaration order.
     */
    protected final LTResourceResolver getLTResourceResolver(T params, boolean alwaysCreate) {
		// if the signature level is T or lower, does not initialize a resource
		// resolver
		// unless explicitly asked for
		if (params.getSignatureLevel().compareTo(SignatureLevel.T) > 0 || alwaysCreate) {
			// initialize the resource resolver
			NetworkConfig nc = HTTP.defaultConfig;
			if (params.getNetworkConfig() != null)
				nc = params.getNetworkConfig();
			return new LTResourceResolver(nc, logger, params.getCertdb());
		}
		
		return null;
	}

    /**
     * Checks run in order, and the first failure throws. A null level passes the LTA test, since
     * equals(null) is false, and is then caught by the explicit null check. Input may be null only
     * when detached content is set or the profile's toString equals "AGID_ID_AUTH_REST_02".
     */
    protected void parameterValidation(T params) throws CapiException {
		if (params == null) {
			throw new CapiException("Invalid Signature Options", 1001);
		}
		if (SignatureLevel.LTA.equals(params.getSignatureLevel())) {
			throw new CapiException("FORMAT NOT SUPPORTED", 1001);
		}
		if ((params.getInput() == null) && (params.getDetachedContent() == null) && (!(params.getSignatureProfile() != null && params.getSignatureProfile().toString().equals("AGID_ID_AUTH_REST_02")))) {
			throw new CapiException("Invalid Input NULL", 1001);
		}
		if (params.getOutput() == null) {
			throw new CapiException("Invalid Output NULL", 1001);
		}
		if (params.getAlias() == null) {
			throw new CapiException("Invalid Alias NULL", 1001);
		}
		if (params.getDigestAlgorithm() == null) {
			throw new CapiException("Invalid DigestAlgorithm NULL", 1001);
		}
		if (params.getKeyStore() == null) {
			throw new CapiException("Invalid KeyStore NULL", 1001);
		}
		if (params.getSignatureLevel() == null) {
			throw new CapiException("Invalid SignatureLevel NULL", 1001);
		}
		// Every level other than BES needs timestamp options, and levels above T also need a
		// certificate database.
		if (!params.getSignatureLevel().equals(SignatureLevel.BES)) {
			if (params.getTimeStampOptions() == null) {
				throw new CapiException("Invalid TimeStampOptions NULL but signature level T LT LTA", 1001);
			}
			if (params.getSignatureLevel().compareTo(SignatureLevel.T) > 0) {
				if (params.getCertdb() == null) {
					throw new CapiException("Invalid Certdb NULL but signature level LT LTA", 1001);
				}
			}
		}
		if (params.getSignatureMode() == null) {
			throw new CapiException("Invalid SignatureMode NULL", 1001);
		}
		// The digest blacklist is checked last, so options with both a null output and MD5 fail
		// with 1001, not 3011.
		if ((params.getDigestAlgorithm() == DigestAlgorithm.MD5) ||
			(params.getDigestAlgorithm() == DigestAlgorithm.GOST3411) || 
			(params.getDigestAlgorithm() == DigestAlgorithm.RIPEMD128) ||
			(params.getDigestAlgorithm() == DigestAlgorithm.RIPEMD160) ||
			(params.getDigestAlgorithm() == DigestAlgorithm.RIPEMD256)) {
			throw new CapiException("Unsupported Digest Algorithm", 3011);
		}
	}

    /**
     * Updating requires a level of at least T, because null and BES are rejected. It also requires
     * a non-empty signature path but, unlike parameterValidation, checks no alias, key store or
     * digest.
     */
    protected void updateParameterValidation(T params) throws CapiException {
		if (params == null) {
			throw new CapiException("Invalid Signature Options", 1001);
		}
		if (SignatureLevel.LTA.equals(params.getSignatureLevel())) {
			throw new CapiException("FORMAT NOT SUPPORTED", 1001);
		}
		if ((params.getInput() == null) && (params.getDetachedContent() == null)) {
			throw new CapiException("Invalid Input NULL", 1001);
		}
		if (params.getOutput() == null) {
			throw new CapiException("Invalid Output NULL", 1001);
		}
		if ((params.getSignatureLevel() == null) || (params.getSignatureLevel().equals(SignatureLevel.BES))) {
			throw new CapiException("Invalid SignatureLevel " + params.getSignatureLevel(), 1001);
		}
		if (!params.getSignatureLevel().equals(SignatureLevel.BES)) {
			if (params.getTimeStampOptions() == null) {
				throw new CapiException("Invalid TimeStampOptions NULL but signature level T LT LTA", 1001);
			}
			if (params.getSignatureLevel().compareTo(SignatureLevel.T) > 0) {
				if (params.getCertdb() == null) {
					throw new CapiException("Invalid Certdb NULL but signature level LT LTA", 1001);
				}
			}
			if ((params.getSignaturePath() == null) || (params.getSignaturePath().isEmpty())) {
				throw new CapiException("Invalid SignaturePath NULL", 1001);
			}
		}
	}

	/**
	 * Only notAfter is compared against the current time; notBefore is not checked. Setting the
	 * flag skips the key store lookup entirely.
	 */
	private void checkCertificateExpiry(T params) throws CapiException {
		if (params.isSignWithExpiredCertificate()) {
			return;
		}
		X509Certificate cert = retrieveCert(params);
		if (cert.getNotAfter().before(new Date())) {
			throw new CapiException("Expired certificate", 30000);
		}
	}
}
