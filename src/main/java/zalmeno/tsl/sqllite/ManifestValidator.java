package zalmeno.tsl.sqllite;

import java.io.IOException;

/**
 * Checks the manifest of a certificate database when it is opened.
 */
public interface ManifestValidator
{
	/**
	 * Throws IOException when the manifest is missing or does not match the database.
	 */
	void validate(SqlLiteCertDb certDb) throws IOException;
}
