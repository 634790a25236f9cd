/*
 * Models a certificate chain as a linked list of ChainEntry nodes that starts at the given entry
 * and follows each entry's parent link upward, and checks whether that chain is acceptable for a
 * validation profile. isMatchProfile first requires the start entry's signature check to pass. It
 * then walks the chain with either the qualified or the non-qualified rule set. Both rule sets
 * read each entry's list of ServiceDbItem records: service type, valid-signature flag and status
 * at the validation date. The signature check can cut a parent link, so it also decides how far
 * the later walks go.
 */
package zalmeno.tsl;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.tsl.TSLStatus;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CertChain implements Iterable<ChainEntry>
{
	private ChainEntry startEntry = null;

	public CertChain(ChainEntry startEntry)
	{
		this.startEntry = startEntry;
	}

	/**
	 * Only the start entry is asked, because ChainEntry.isCorruptedSignature recurses through the
	 * parents itself; startEntry must be non-null here.
	 */
	public boolean overAllOk()
	{
		if(!startEntry.isCorruptedSignature())
			return true;
		return false;
	}

	public boolean isMatchProfile(ValidationProfile profile, ValidationDate date)
	{
		if(!overAllOk())
			return false;

		if (ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE.equals(profile))
		{
			return isMatchQualified(date.getDate());
		}
		else
		{
			return isMatchNotQualified(profile, date.getDate());
		}
	}

	/**
	 * Entries carrying a SignerCertificate item are skipped. Every other entry must pass
	 * isEntryInCdb and be admitted by the profile at the date, and the walk succeeds at the first
	 * self-issued certificate. Example: signer, intermediate, root gives signer skipped,
	 * intermediate checked, root checked and true; ending without a self-issued entry gives false.
	 */
	private boolean isMatchNotQualified(ValidationProfile profile, Date date)
	{
		for(ChainEntry entry : this)
		{
			if(isSignerCertificate(entry))
				continue;

			if(!isEntryInCdb(entry))
				return false;

			if(!entry.isAdmittedByProfile(profile, date))
				return false;

			if (entry.getCert().getIssuerDN().equals(entry.getCert().getSubjectDN()))
				return true;
		}
		return false;
	}

	/**
	 * Entries not in the database are skipped rather than failing. An entry with a validly signed
	 * CaIssuer item ends the walk with false. Any other entry must be qualified-admitted and
	 * trusted at the date, and the first one with a valid-signature item gives true.
	 */
	private boolean isMatchQualified(Date date)
	{
		for(ChainEntry entry : this)
		{
			 if(!isEntryInCdb(entry))
			 	 continue;

			if(isEntryPreTsl(entry))
				break;

			if(!entry.isAdmittedByProfile(ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, date))
			 return false;

			if(!isEntryTrusted(entry, date))
			 return false;

			if(isEntrySigned(entry))
				return true;
		}
		return false;
	}

	/**
	 * True if any record is flagged as validly signed; an empty list gives false.
	 */
	private boolean isEntrySigned(ChainEntry entry)
	{
		List<ServiceDbItem> certDbItem = entry.getCertDbItem();
		if(certDbItem.isEmpty())
			return false;
		for(ServiceDbItem dbItem : certDbItem)
		{
			if (dbItem.isValidSignature())
				return true;
		}
		return false;
	}

	/**
	 * True if any record is typed SignerCertificate; such entries are left out of the
	 * non-qualified walk.
	 */
	private boolean isSignerCertificate(ChainEntry entry)
	{
		List<ServiceDbItem> certDbItem = entry.getCertDbItem();
		if(certDbItem.isEmpty())
			return false;
		for(ServiceDbItem dbItem : certDbItem)
		{
			if(TSLServiceTypeIdentifiers.SignerCertificate.equals(dbItem.getServiceType()))
				return true;
		}
		return false;
	}

	/**
	 * False for an empty list, for any SignerCertificate item, or for a CaIssuer item without a
	 * valid signature; records of other types pass unchecked, so an entry made only of them counts
	 * as present.
	 */
	private boolean isEntryInCdb(ChainEntry entry)
	{
		List<ServiceDbItem> certDbItem = entry.getCertDbItem();
		if(certDbItem.isEmpty())
			return false;
		for(ServiceDbItem dbItem : certDbItem)
		{
			TSLServiceTypeIdentifiers serviceType = dbItem.getServiceType();
			if(serviceType.equals(TSLServiceTypeIdentifiers.SignerCertificate))
				return false;

			if(serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer))
			{
				if(!dbItem.isValidSignature())
					return false;
			}
		}
		return true;
	}

	/**
	 * True when some CaIssuer record is validly signed; the qualified walk stops at such an entry.
	 */
	private boolean isEntryPreTsl(ChainEntry entry)
	{
		List<ServiceDbItem> certDbItem = entry.getCertDbItem();
		if(certDbItem.isEmpty())
			return false;
		for(ServiceDbItem dbItem : certDbItem)
		{
			TSLServiceTypeIdentifiers serviceType = dbItem.getServiceType();
			if(serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer))
			{
				if(dbItem.isValidSignature())
					return true;
			}
		}
		return false;
	}

	/**
	 * Any one record suffices. A record whose status started on or before the date, or has no
	 * start time, is judged by its current status, which must be outside both the UNTRUSTED and
	 * REMOVED groups. A record whose status starts later is replaced by its history, where the
	 * first item in effect at the date with such a status gives true.
	 */
	private boolean isEntryTrusted(ChainEntry entry, Date date)
	{
		List<ServiceDbItem> certDbItem = entry.getCertDbItem();
		if(certDbItem.isEmpty())
			return false;
		for(final ServiceDbItem dbItem : certDbItem)
		{
			if(dbItem.getStatusStartingTime()==null || !dbItem.getStatusStartingTime().after(date))
			{
				if(!TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, dbItem.getServiceStatus()) && !TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, dbItem.getServiceStatus()))
					return true;
			}
			else
			{
				for(ServiceDbItem item : dbItem.getHistory())
				{
					if((item.getStatusStartingTime()!=null && item.getStatusStartingTime().after(date)) ||
							(TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, item.getServiceStatus()) || TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, item.getServiceStatus())))
						continue;
					return true;
				}
			}
		}
		return false;
	}


	public ChainEntry getStartEntry() {
		return startEntry;
	}

	/**
	 * The first next() returns startEntry and each later call returns the previous entry's parent.
	 * hasNext turns false at an entry with no parent, or at once when startEntry is null.
	 */
	@Override
	public Iterator<ChainEntry> iterator()
	{
		return new Iterator<ChainEntry>() {
			// Null until the first next(), which is how hasNext and next tell the starting state
			// apart.
			ChainEntry current = null;
			@Override
			public boolean hasNext()
			{
				if(current != null)
				{
					if(current.parent != null)
						return true;	
					else 
						return false;	
				}
				else
				{
					if(startEntry != null)
						return true;
					else
						return false;	
				}
			}

			@Override
			public ChainEntry next()
			{
				if(current != null)
				{
					current = current.parent;
					return current;
				}
				else
				{
					if(startEntry != null)
						current = startEntry;
					return current;	
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Remove from CertChain is forbidden");
			}
		};
	}
}
