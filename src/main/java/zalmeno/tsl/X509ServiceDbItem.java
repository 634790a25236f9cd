package zalmeno.tsl;

import it.sellatec.ellips.capi.core.Certificate;

/**
 * A certificate that does not come from a trusted list: no status, no history, no additional
 * information and no verified signature.
 */
public class X509ServiceDbItem extends ServiceDbItem
{
	public X509ServiceDbItem(Certificate cert, TSLServiceTypeIdentifiers serviceType)
	{
		super(cert, serviceType, null, null, null, null, false);
	}
}
