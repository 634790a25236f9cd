/*
 * Represents one node of a certificate chain: the stored records describing one certificate, with
 * the first record's certificate standing for the entry, and a link to the issuer's entry.
 * isCorruptedSignature judges the certificate against its parent, recursing up the links.
 * isAdmittedByProfile decides whether any record's service type, as of a date, fits a validation
 * profile. Both read the records' service type, valid-signature flag, status start time and
 * history.
 */
package zalmeno.tsl;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChainEntry
{
	protected List<ServiceDbItem> certDbItems = new ArrayList<ServiceDbItem>();
	protected ChainEntry parent;
	/**
	 * Cached verdict; it is set only on the branch that verifies against a parent. Null means not
	 * yet computed, and the other branches recompute on each call.
	 */
	private Boolean corruptedSignature = null;

	public ChainEntry(List<ServiceDbItem> certDbItems)
	{
		this.certDbItems = certDbItems;
	}

	/**
	 * No records or unknown type means corrupted; root and self-signed certificates never are.
	 * Without a usable parent, the answer is whether no record is flagged validly signed.
	 * Otherwise the certificate is verified with the parent's key. Success gives false; failure
	 * gives corrupted unless a record is flagged valid, in which case the parent link is dropped.
	 */
	public boolean isCorruptedSignature()
	{
		if(corruptedSignature != null)
			return corruptedSignature;

		if(certDbItems.isEmpty())
			return true;

		Certificate cert = certDbItems.get(0).getCert();
		if(cert.getCertificateType() == CertificateType.UNKNOWN)
			return true;		

		if(cert.getCertificateType() == CertificateType.ROOT_CA || cert.getCertificateType() == CertificateType.SELFSIGNED)
		{
			return false;
		}
		else
		{
			boolean validSignature = false;
			for(ServiceDbItem item : certDbItems)
			{
				if(item.isValidSignature())
				{
					validSignature = true;
					break;
				}
			}

			// Evaluating the parent here recurses up the chain to the root or to the first entry
			// without a parent.
			if(parent == null || parent.isCorruptedSignature())
			{
				if(validSignature)
					return false;
				else
					return true;
			}
			else
			{
				try
				{
					// Uses the key of the parent's first record; verify throws on a mismatch,
					// which sends control to the catch.
					cert.getInternalCert().verify(parent.getCertDbItem().get(0).getCert().getPublicKey());
					corruptedSignature = false;					
				}
				catch (Exception e)
				{
					corruptedSignature = !validSignature;
					// With the link dropped, later chain walks end at this entry.
					if(corruptedSignature == false)
						parent = null;
				}				
				return corruptedSignature;
			}
		}
	}	

	/**
	 * Any one record suffices, and a null list gives false. A record in effect at the date (no
	 * start time, or start not after the date) is judged directly. Otherwise its history is
	 * searched for an item in effect and admitted. Example: a QC record whose current status
	 * starts after the date, with an earlier QC history item, passes the qualified profile.
	 */
	public boolean isAdmittedByProfile(ValidationProfile profile, Date date)
	{
		if(certDbItems == null)
			return false;

		for(final ServiceDbItem item : certDbItems)
		{
			if(item.getStatusStartingTime()==null || !item.getStatusStartingTime().after(date))
			{
				if(isAdmitted(item, profile))
					return true;
			}
			else
			{
				if(item.getHistory() != null)
				{
					for(ServiceDbItem historyItem : item.getHistory())
					{
						if((historyItem.getStatusStartingTime()!=null && historyItem.getStatusStartingTime().after(date)) ||
								(!isAdmitted(historyItem, profile)))
							continue;
						else
							return true;
					}
				}
			}
		}
		return false;	
	}	

	/**
	 * ALL_PROFILES accepts graphometric, advanced or CNS types, and graphometric already includes
	 * the qualified ones; profiles not listed give false.
	 */
	private boolean isAdmitted(final ServiceDbItem item, final ValidationProfile profile)
	{
		switch (profile)
		{
			case ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
				return isAdvanced(item);
			case CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE:
				return isCns(item);
			case GRAPHOMETRIC_SIGNATURE_PROFILE:
				return isGraphometric(item);
			case QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE:
				return isQualified(item);
			case ALL_PROFILES:
				return isGraphometric(item) || isAdvanced(item) || isCns(item);
			default:return false;
		}
	}

	/**
	 * TSS_QC and QTST always qualify; QC qualifies only with no additional-info URIs or with one
	 * of the two listed URIs.
	 */
	private boolean isQualified(final ServiceDbItem item)
	{
		if(TSLServiceTypeIdentifiers.TSS_QC.equals(item.getServiceType()))
		{
			return true;
		}
		else if(TSLServiceTypeIdentifiers.QTST.equals(item.getServiceType()))
		{
			return true;
		}
		else if(TSLServiceTypeIdentifiers.QC.equals(item.getServiceType()))
		{
			List<String> additionalInfoUris = item.getAdditionServiceInfoUris();
			if(additionalInfoUris.isEmpty())
			{
				return true;
			}
			else if(additionalInfoUris.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures") ||
					additionalInfoUris.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals"))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isCns(final ServiceDbItem item)
	{
		if(TSLServiceTypeIdentifiers.IdV.equals(item.getServiceType()))
		{
			return true;
		}
		return false;
	}

	private boolean isAdvanced(final ServiceDbItem item)
	{
		if(TSLServiceTypeIdentifiers.QC.equals(item.getServiceType()) ||
				TSLServiceTypeIdentifiers.TSS_QC.equals(item.getServiceType()) ||
				TSLServiceTypeIdentifiers.QTST.equals(item.getServiceType()) ||
				TSLServiceTypeIdentifiers.Fea.equals(item.getServiceType()) ||		
				TSLServiceTypeIdentifiers.User.equals(item.getServiceType()))
			return true;
		return false;
	}

	/**
	 * Every qualified record also counts as graphometric.
	 */
	private boolean isGraphometric(final ServiceDbItem item)
	{
		if(isQualified(item)|| TSLServiceTypeIdentifiers.Graphometric.equals(item.getServiceType()) || TSLServiceTypeIdentifiers.NotarGraphometric.equals(item.getServiceType()))
			return true;
		return false;
	}

	public List<ServiceDbItem> getCertDbItem()
	{
		return certDbItems;
	}	

	/**
	 * Null for an entry without records.
	 */
	public Certificate getCert()
	{
		if(certDbItems.isEmpty())
			return null;
		else
			return certDbItems.get(0).getCert();
	}

	public ChainEntry getParent()
	{
		return parent;
	}

	public void setParent(ChainEntry parent)
	{
		this.parent = parent;
	}	

	@Override 
	public String toString()
	{
		if(certDbItems.isEmpty())
			return "EMPTY_ENTRY";
		else
		{
			return certDbItems.get(0).toString();
		}
	}
}
