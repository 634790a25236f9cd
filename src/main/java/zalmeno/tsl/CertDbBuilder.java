package zalmeno.tsl;

import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCertDb;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens a certificate database. SQLLITE opens an existing file and, when a manifest validator is
 * set, checks its manifest; MEMORY gives a new empty database.
 */
public class CertDbBuilder
{
	private File file;
	private NetworkConfig networkConfig;
	private CertDbType type = CertDbType.SQLLITE;
	private ManifestValidator manifestValidator;

	public static CertDbBuilder get()
	{
		return new CertDbBuilder();
	}

	public CertDbBuilder setFile(File file)
	{
		this.file = file;
		return this;
	}

	public CertDbBuilder setNetworkConfig(NetworkConfig networkConfig)
	{
		this.networkConfig = networkConfig;
		return this;
	}

	public CertDbBuilder setType(CertDbType type)
	{
		this.type = type;
		return this;
	}

	public CertDbBuilder setManifestValidator(ManifestValidator manifestValidator)
	{
		this.manifestValidator = manifestValidator;
		return this;
	}

	/**
	 * A missing file, a file that is not a certificate database or a manifest that does not match
	 * gives an IOException.
	 */
	public CertDb build() throws IOException
	{
		if (type == CertDbType.MEMORY)
			return new SqlLiteCertDb(null, networkConfig);

		if (file == null || !file.isFile())
			throw new FileNotFoundException("Certificate database not found: " + file);

		SqlLiteCertDb certDb = new SqlLiteCertDb(file, networkConfig);
		if (manifestValidator != null)
		{
			try
			{
				manifestValidator.validate(certDb);
			}
			catch (IOException e)
			{
				certDb.close();
				throw e;
			}
		}
		return certDb;
	}
}
