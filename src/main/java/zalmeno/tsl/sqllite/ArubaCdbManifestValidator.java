package zalmeno.tsl.sqllite;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;

/**
 * The default manifest check: the stored digest must equal the digest of the service rows, and a
 * stored signature must verify with the stored signer certificate.
 */
public class ArubaCdbManifestValidator implements ManifestValidator
{
	@Override
	public void validate(SqlLiteCertDb certDb) throws IOException
	{
		SqlLiteCertDb.Manifest manifest = certDb.readManifest();
		if (manifest == null)
			throw new IOException("The certificate database has no manifest");

		if (!MessageDigest.isEqual(manifest.digest, certDb.computeServicesDigest()))
			throw new IOException("The certificate database does not match its manifest");

		if (manifest.signature == null)
			return;

		try
		{
			Signature verifier = Signature.getInstance(manifest.signatureAlgorithm);
			verifier.initVerify(manifest.signerCertificate);
			verifier.update(manifest.digest);
			if (!verifier.verify(manifest.signature))
				throw new IOException("The manifest signature of the certificate database is not valid");
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Unable to verify the manifest signature of the certificate database", e);
		}
	}
}
