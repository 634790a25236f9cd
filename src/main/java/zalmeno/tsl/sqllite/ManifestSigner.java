package zalmeno.tsl.sqllite;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Signs the manifest of a certificate database after an update. The signature must verify with
 * the public key of getCertificate() under the JCA algorithm getSignatureAlgorithm().
 */
public interface ManifestSigner
{
	X509Certificate getCertificate();

	String getSignatureAlgorithm();

	byte[] sign(byte[] data) throws GeneralSecurityException;
}
