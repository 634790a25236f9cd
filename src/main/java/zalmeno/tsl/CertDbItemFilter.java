package zalmeno.tsl;

/**
 * Criteria for CertDb.queryServiceItems: items whose certificate subject common name equals
 * commonName. A null common name matches nothing.
 */
public class CertDbItemFilter
{
	public String commonName;
}
