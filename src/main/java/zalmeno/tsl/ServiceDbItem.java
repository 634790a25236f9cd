package zalmeno.tsl;

import it.sellatec.ellips.capi.core.Certificate;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One trust service (or local entry) of the certificate database, bound to one certificate. The
 * status is the trusted-list ServiceStatus URI and the history holds the earlier states of the
 * same service, each with its own type, status and starting time.
 */
public class ServiceDbItem
{
	private final Certificate cert;
	private final TSLServiceTypeIdentifiers serviceType;
	private final String serviceStatus;
	private final Date statusStartingTime;
	private final List<String> additionServiceInfoUris;
	private final List<ServiceDbItem> history;
	private final boolean validSignature;

	/**
	 * A null status starting time means "always"; null lists are taken as empty. validSignature
	 * tells that the item comes from a source whose signature was verified.
	 */
	public ServiceDbItem(Certificate cert, TSLServiceTypeIdentifiers serviceType, String serviceStatus,
			Date statusStartingTime, List<String> additionServiceInfoUris, List<ServiceDbItem> history,
			boolean validSignature)
	{
		this.cert = cert;
		this.serviceType = serviceType;
		this.serviceStatus = serviceStatus;
		this.statusStartingTime = statusStartingTime;
		this.additionServiceInfoUris = additionServiceInfoUris != null ? additionServiceInfoUris : Collections.<String>emptyList();
		this.history = history != null ? history : Collections.<ServiceDbItem>emptyList();
		this.validSignature = validSignature;
	}

	public Certificate getCert()
	{
		return cert;
	}

	public TSLServiceTypeIdentifiers getServiceType()
	{
		return serviceType;
	}

	public String getServiceStatus()
	{
		return serviceStatus;
	}

	public Date getStatusStartingTime()
	{
		return statusStartingTime;
	}

	public List<String> getAdditionServiceInfoUris()
	{
		return additionServiceInfoUris;
	}

	public List<ServiceDbItem> getHistory()
	{
		return history;
	}

	public boolean isValidSignature()
	{
		return validSignature;
	}
}
