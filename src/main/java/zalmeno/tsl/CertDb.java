/*
 * Builds certificate chains from an abstract store of service records, looked up by hex key
 * identifier or queried by common name. For a certificate it makes an entry from matching records,
 * or from a single X509ServiceDbItem when none match. Unless the certificate is root, self-signed
 * or of unknown type, it then finds the issuer and recurses. The issuer comes from the authority
 * key identifier, else from a same-named stored certificate that verifies, else from a download at
 * the certificate's CA issuer URL. Subclasses supply the storage lookups and the ATR white and
 * black list operations. Setting the close flag makes further chain building throw.
 */
package zalmeno.tsl;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateType;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.Closeable;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

public abstract class CertDb implements Closeable
{
	private final NetworkConfig networkConfig;
	/**
	 * Set by subclasses; read by throwExceptionIfClosed, which runs before each entry lookup.
	 */
	protected boolean close = false;

	
	public CertDb(NetworkConfig networkConfig)
	{
		this.networkConfig = networkConfig;		
	}
	
	/**
	 * The whole chain is built eagerly here, including every issuer lookup and any network
	 * download.
	 */
	public CertChain retrieveCertificateChain(final Certificate certificate)
	{
		return new CertChain(retrieveEntry(certificate));
	}

	/**
	 * Recursion ends at a final entity or when no issuer is found, which leaves the parent null.
	 * Each non-final certificate causes an issuer lookup that calls back into this method.
	 */
	private ChainEntry retrieveEntry(final Certificate certificate)
	{
		throwExceptionIfClosed();

		TSLServiceTypeIdentifiers serviceType = retrieveServiceTypeIdentifier(certificate);

		ChainEntry entry = retrieveChainEntry(certificate, serviceType);

		if(isFinalEntity(certificate))
			return entry;

		ChainEntry issuer = retrieveIssuer(certificate);
		entry.setParent(issuer);

		return entry;
	}

	private boolean isFinalEntity(Certificate certificate)
	{
		// Unknown type is included so that no issuer lookup is tried for a certificate that cannot
		// be classified.
		if(certificate.getCertificateType() == CertificateType.UNKNOWN ||
				certificate.getCertificateType() == CertificateType.ROOT_CA ||
				certificate.getCertificateType() == CertificateType.SELFSIGNED)
			return true;
		return false;
	}

	/**
	 * Only intermediate and root CA certificates count as CaIssuer; self-signed, unknown and
	 * end-entity certificates are labelled SignerCertificate. The label is used only for the
	 * fallback record built when nothing is stored.
	 */
	private TSLServiceTypeIdentifiers retrieveServiceTypeIdentifier(Certificate certificate)
	{
		if(certificate.getCertificateType() == CertificateType.INTERMEDIATE_CA ||
				certificate.getCertificateType() == CertificateType.ROOT_CA)
			return TSLServiceTypeIdentifiers.CaIssuer;
		return TSLServiceTypeIdentifiers.SignerCertificate;
	}

	/**
	 * Looks up by subject key identifier first and falls back to a subject common-name query; if
	 * reading the common name throws, null is returned instead of an entry.
	 */
	private ChainEntry retrieveChainEntry(final Certificate certificate, TSLServiceTypeIdentifiers serviceType)
	{
		String serviceID = null;
		List<ServiceDbItem> certDbItems = null;
		if((serviceID = calculateServiceIdFromSubject(certificate, null)) != null)
		{
			certDbItems = getServiceItems(serviceID);
		}
		else
		{
			CertDbItemFilter filter =  new CertDbItemFilter();
			try 
			{
				filter.commonName = certificate.getSubjectCommonName();
			} 
			catch (CapiException e)
			{
				return null;
			}		

			if(filter.commonName != null)
				certDbItems = queryServiceItems(filter);
		}

		// With no stored match, the certificate itself is wrapped so the entry still carries it
		// and its type.
		if((certDbItems==null || certDbItems.isEmpty()))
		{
			return new ChainEntry(Collections.singletonList(new X509ServiceDbItem(certificate, serviceType)));
		}
		else
		{
			return new ChainEntry(certDbItems);
		}
	}

	/**
	 * Sources are tried in order. First come records under the authority key identifier, whose
	 * first certificate is used without verifying here. Next come stored certificates named like
	 * the issuer, where the first that passes verify is recursed into directly. Last is the
	 * certificate at the CA issuer URL.
	 */
	private ChainEntry retrieveIssuer(Certificate certificate)
	{
		String serviceID = null;
		List<ServiceDbItem> certDbItems = null;
		if((serviceID = calculateServiceIdFromAuthority(certificate, null)) != null)
		{
			certDbItems = getServiceItems(serviceID);
		}
		else
		{
			CertDbItemFilter filter =  new CertDbItemFilter();
			try 
			{
				filter.commonName = certificate.getIssuerCommonName();			
			} 
			catch (CapiException e)
			{
				return null;
			}		

			certDbItems = queryServiceItems(filter);

			if (certDbItems != null)
			{
				for (ServiceDbItem item : certDbItems)
					try
					{
						certificate.verify(item.getCert());
						return retrieveEntry(item.getCert());

					} catch (CapiException e) {}
			}
			// no CA of that name signed it
			certDbItems = null;
		}
		
		Certificate cert = null; 
		// Reached when the key-identifier lookup found nothing or when every name candidate failed
		// verification.
		if((certDbItems==null || certDbItems.isEmpty()))
		{
			if(certificate.getCaIssuer() != null)
				cert = downloadCert(certificate.getCaIssuer());
		}
		else
		{
			cert = certDbItems.get(0).getCert();
		}

		if(cert != null)
			return retrieveEntry(cert);
		else
			return null;
	}

	/**
	 * Any failure, such as a malformed URL, a network error or unparsable bytes, gives null so the
	 * issuer stays unresolved; the handler is closed on both paths.
	 */
	private Certificate downloadCert(String url)
	{
		InputHandler downloadHandler = null;
		try
		{
				downloadHandler = DataHandlerBuilder.get().setUrl(new URL(url)).setUrlNetConf(networkConfig).buildInput();
				return new Certificate(Util.getBytesFromInputStream(downloadHandler.getInputAsNewStream()));
		} 
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			Util.closeQuietly(downloadHandler);
		}
	}

	/**
	 * A null or empty identifier gives defaultVal, and callers pass null to mean "search by name
	 * instead". Example: identifier bytes 0x0A 0xFF give "0aff", since Hex.toHexString writes
	 * lowercase.
	 */
	protected String calculateServiceIdFromAuthority(Certificate certificate, String defaultVal)
	{
		if(certificate.getAuthorityKeyIdentifier() != null && certificate.getAuthorityKeyIdentifier().length > 0)
		{
			return Hex.toHexString(certificate.getAuthorityKeyIdentifier());
		}
		else
		{
			return defaultVal;
		}
	}


	/**
	 * Stored records must be keyed with this same lowercase hex form for getServiceItems to find
	 * them.
	 */
	protected String calculateServiceIdFromSubject(Certificate certificate, String defaultVal)
	{
		if(certificate.getSubjectKeyIdentifier() != null && certificate.getSubjectKeyIdentifier().length > 0)
		{
			return Hex.toHexString(certificate.getSubjectKeyIdentifier());
		}
		else
		{
			return defaultVal;
		}
	}

	/**
	 * Callers treat a null result the same as an empty list.
	 */
	protected abstract List<ServiceDbItem> getServiceItems(String serviceID);

	public abstract void importService(ServiceDbItem serviceDbItem) throws CapiException;
	
	public abstract int getServiceCount();

	public abstract List<ServiceDbItem> queryServiceItems(CertDbItemFilter filter);

	public abstract List<ServiceDbItem> queryServiceItems(Certificate certificate);

	public abstract List<AtrDbItem> getAtrWhiteList();

	public abstract void removeServiceItem(Certificate certificate) throws CapiException;

	public abstract boolean isAtrInWhitelist(String atr);

	public abstract void replaceAtrWhitelist(List<String> list) throws CapiException;

	public abstract List<AtrDbItem> getAtrBlackList();

	public abstract void removeAtrWhitelist(String entry) throws CapiException;

	public abstract boolean isAtrInBlacklist(String atr);

	public abstract AtrDbItem getWhiteListAtrItem(String atr);

	public abstract AtrDbItem getBlackListAtrItem(String atr);

	public abstract void replaceAtrBlacklist(List<String> list) throws CapiException;

	public abstract void removeAtrBlacklist(String entry) throws CapiException;

	public abstract void addAtrToBlackList(String atr) throws CapiException;

	public abstract void addAtrToWhiteList(String atr) throws CapiException;
	
    /**
     * With a subject key identifier, any record stored under it counts. Otherwise a record must
     * share the subject common name and its certificate must pass certificate.verify; a failure
     * reading the name gives false.
     */
    public boolean containsCertificate(Certificate certificate)
	{
		String serviceID = null;
		List<ServiceDbItem> certDbItems = null ;

		if((serviceID = calculateServiceIdFromSubject(certificate, null)) != null)
		{
			certDbItems = getServiceItems(serviceID);
			return((certDbItems!=null && !certDbItems.isEmpty()));
		}
		else
		{
			CertDbItemFilter filter =  new CertDbItemFilter();
			try 
			{
				filter.commonName = certificate.getSubjectCommonName();					
			} 
			catch (CapiException e)
			{
				return false;
			}		

			certDbItems = queryServiceItems(filter);		

			if (certDbItems != null)
			{
				for (ServiceDbItem item : certDbItems)
					try
					{
						certificate.verify(item.getCert());
						return true;
					} catch (CapiException e) {}
			}
			return false;
		}
	}

	/**
	 * Unchecked CapiError with code 1003, so callers of chain building need no throws clause.
	 */
	protected void throwExceptionIfClosed()
	{
		if(close)
			throw new CapiError("CertDb is closed", 1003);
	}	
}
