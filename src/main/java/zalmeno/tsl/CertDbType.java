package zalmeno.tsl;

/**
 * Kinds of certificate database that CertDbBuilder can open. Both are backed by SQLite: SQLLITE
 * by a file, MEMORY by a transient in-memory database.
 */
public enum CertDbType
{
	SQLLITE,
	MEMORY
}
