/*
 * Represents one document in a validation result tree: its signers, with timestamps told apart by
 * SignatureFormat.TST, the documents nested inside it, and a parent link upward. isOverAllOk, its
 * deep variant and isReferenceSignersAllOK build one verdict through the recursive checkSigner,
 * which covers signer validity, counter-signatures, timestamps and digest matches. They also fail
 * on any ERROR message of a direct sub-result. getReferenceSigners adds ASiC signers of the parent
 * that reference this document's id. close and finalize release the underlying TransientDocument,
 * after which getShortName and getHandler return null.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedList;

public class ValidatedDocument extends ValidatedBean implements Closeable
{
	/**
	 * Set by callers; none of the validity checks here read it.
	 */
	private boolean signed;
	private String id;
	/**
	 * Owned by this object: close and finalize close it and clear it.
	 */
	private TransientDocument internalDocument;
	private final LinkedList<ValidatedDocument> subResults=new LinkedList<ValidatedDocument>();
	private final LinkedList<ValidatedSigner> signers=new LinkedList<ValidatedSigner>();
	private ValidatedDocument parent;

	public boolean isSigned() 
	{
		return signed;
	}

	public void setSigned(boolean signed)
	{
		this.signed = signed;
	}

	/**
	 * Keeps only the signers whose format is TST; getSignersOnly returns the rest, so the two
	 * lists together make up all signers. Every signer must have a non-null format.
	 */
	public LinkedList<ValidatedSigner> getTimeStampsOnly() 
	{
		LinkedList<ValidatedSigner> tstList = new LinkedList<>();
		for (int i = 0; i < signers.size(); i++) 
		{
			if (signers.get(i).getFormat().equals(SignatureFormat.TST))
			{
				tstList.add(signers.get(i));
			}
		}
		return tstList;
	}

	public LinkedList<ValidatedSigner> getSignersOnly() 
	{
		LinkedList<ValidatedSigner> signersList = new LinkedList<ValidatedSigner>();
		for (int i = 0; i < signers.size(); i++)
		{
			if (!signers.get(i).getFormat().equals(SignatureFormat.TST))
			{
				signersList.add(signers.get(i));
			}
		}
		return signersList;
	}

	/**
	 * Returns the live list, so changes bypass the duplicate check in addSigner.
	 */
	public LinkedList<ValidatedSigner> getSigners()
	{
		return signers;
	}

	/**
	 * Appends to the current list without clearing it, and skips any signer already present.
	 */
	public void setSigners(LinkedList<ValidatedSigner> signers)
	{
		for (int i = 0; i < signers.size(); i++)
		{
			this.addSigner(signers.get(i));
		}
	}

	@JsonIgnore
	public void addSigner(ValidatedSigner signer)
	{
		// Duplicates are found by ValidatedSigner.equals through contains. Each add scans the
		// list, so n additions cost O(n²).
		if (!this.signers.contains(signer))
		{
			this.signers.add(signer);
		}
	}
	
	/**
	 * Funzione tricky che verifica la validit? del documento globale che tenga conto
	 * di tutti gli eventuali messaggi di errore apparsi sulle firme
	 * 
	 * @return - Se il documento ? valido il risultato true
	 */
	public boolean isOverAllOk() 
	{
		boolean ok = true;

		for (ValidatedSigner us : this.signers) 
		{
			if (!this.checkSigner(us)) 
			{
				ok = false;
				break;
			}
		}
		if (ok)
		{
			for (ValidatedDocument subResult : this.getSubResults()) 
			{
				for (ValidatorMessage um : subResult.getMessages()) 
				{
					if (um.getLevel().equals(MessageLevel.ERROR)) 
					{
						ok = false;
						break;
					}
				}
				if (!ok)
				{
					break;
				}	
			}
		}	
		return ok;
	}
	
	/**
	 * Funzione tricky che verifica la validit? del documento globale che tenga conto
	 * di tutti gli eventuali messaggi di errore apparsi sulla struttura documentale
	 * 
	 * @param deep - se true controlla anche i sotto-documenti ricorsivamente
	 * @return - Se il documento ? valido il risultato true
	 */
	public boolean isOverAllOk(boolean deep)
	{
		// With deep true, each child's full verdict, including its own signers, is also required,
		// recursing down the whole tree.
		boolean ok = isOverAllOk();
		if (deep && ok) 
		{
			for (ValidatedDocument subResult : this.getSubResults()) 
			{
				if (!subResult.isOverAllOk(deep))
				{
					ok = false;
					break;
				}
			}
		}
		return ok;
	}
	
	/**
	 * Funzione ricorsiva che controlla tutti i Message Digest per tutti i tipi di firma
	 * 
	 * @param signer - Oggetto ValidatedSigner
	 * @return Se c'? un problema ritorna false
	 */
	private boolean checkSigner(ValidatedSigner signer)
	{
		boolean ok = signer.isValid();
		if (ok) 
		{
			/*
			 * Controllo tutti i counter signature
			 */
			for (ValidatedSigner cs : signer.getCounterSigners())
			{
				if (!(ok = this.checkSigner(cs))) 
				{
					break;
				}
			}
			/*
			 * Controllo le Timestamp
			 */
			if (ok && signer.getTimeStamps() != null) 
			{
				for (ValidatedSigner timeStamp : signer.getTimeStamps()) 
				{
					if (!(ok = this.checkSigner(timeStamp))) 
					{
						break;
					}
				}
			}
			if (ok)
			{
				for (ReferenceDoc rd : signer.getRefDocs())
				{
					// References to other documents are ignored here; only digests of this
					// document affect its verdict.
					if (this.id != null && this.id.equals(rd.getId())) 
					{
						if (!(ok = rd.isMessageDigestMatch()))
						{
							break;
						}
					}
				}
			}	
		}
		return ok;
	}

	@Override
	public boolean hasBeanWarnings()
	{
		// Uses getReferenceSigners, so warnings on the parent's ASiC signers that reference this
		// document count as well. It then recurses into every sub-result.
		boolean hasWarnings = false;

		for (ValidatedSigner signer : this.getReferenceSigners()) 
		{
			hasWarnings = signer.hasBeanWarnings();
			if (hasWarnings)
			{
				break;
			}
			/*
			 * Controllo tutti i counter signature
			 */
			for (ValidatedSigner cs : signer.getCounterSigners())
			{
				hasWarnings = cs.hasBeanWarnings();
				if (hasWarnings)
				{
					break;
				}
			}
			if (hasWarnings)
			{
				break;
			}
			/*
			 * Controllo le timestamp
			 */
			for (ValidatedSigner ts : signer.getTimeStamps())
			{
				hasWarnings = ts.hasBeanWarnings();
				if (hasWarnings)
				{
					break;
				}
			}
			if (hasWarnings) 
			{
				break;
			}
		}
		if (!hasWarnings) 
		{
			for (ValidatedDocument subBean : this.getSubResults())
			{
				hasWarnings = subBean.hasBeanWarnings();
				if (hasWarnings)
				{
					break;
				}
			}
		}
		return hasWarnings;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public LinkedList<ValidatedDocument> getSubResults() 
	{
		return subResults;
	}

	public void setSubResults(LinkedList<ValidatedDocument> subResults) 
	{
		for (int i = 0; i < subResults.size(); i++)
		{
			this.addSubResult(subResults.get(i));
		}
	}

	@JsonIgnore
	public void addSubResult(ValidatedDocument subResult) 
	{
		if (!this.subResults.contains(subResult))
		{
			this.subResults.add(subResult);
		}
	}

	@JsonIgnore
	public TransientDocument getInternalDocument()
	{
		return internalDocument;
	}

	@JsonIgnore
	public void setInternalDocument(TransientDocument internalDocument) 
	{
		this.internalDocument = internalDocument;
	}

	@Override
	@JsonIgnore
	public void finalize() throws Throwable 
	{
		if (this.internalDocument != null) 
		{
			// Closing goes through closeQuietly and the field is then nulled, so a later close or
			// finalize does nothing.
			Util.closeQuietly(this.internalDocument);
			this.internalDocument = null;
		}
		super.finalize();
	}

	@Override
	@JsonIgnore
	public void close() throws IOException 
	{
		if (this.internalDocument != null)
		{
			Util.closeQuietly(this.internalDocument);
			this.internalDocument = null;
		}
	}

	public String getShortName() 
	{
		if (this.internalDocument!=null)
		{
			return this.internalDocument.getShortName();
		}
		else
		{
			return null;
		}
	}

	public void setShortName(String shortName)
	{
		// Needs internalDocument to be set, because it is dereferenced here.
		this.internalDocument.setShortName(shortName);
	}

	@JsonIgnore
	public ValidatedDocument getParent()
	{
		return parent;
	}

	public void setParent(ValidatedDocument parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Same rules as isOverAllOk, but it checks the reference signers, including the parent's ASiC
	 * signers, instead of only this document's own signers.
	 */
	public boolean isReferenceSignersAllOK() 
	{
		boolean ok = true;

		for (ValidatedSigner us : this.getReferenceSigners())
		{

			if (!this.checkSigner(us)) 
			{
				ok = false;
				break;
			}

		}

		if (ok) 
		{
			for (ValidatedDocument subResult : this.getSubResults()) 
			{
				for (ValidatorMessage um : subResult.getMessages())
				{
					if (um.getLevel().equals(MessageLevel.ERROR))
					{
						ok = false;
						break;
					}
				}

				if (!ok)
				{
					break;
				}
			}
		}

		return ok;
	}
	
	/**
	 * True when each direct sub-result's id appears in a reference of one of this document's own
	 * signers; parent signers are not considered. With no sub-results it returns true. Every
	 * reference id must be non-null.
	 */
	public boolean isAllSubDocumentHaveReferenceSigner() 
	{
		boolean found=true;

		for (ValidatedDocument subResult : this.getSubResults()) 
		{
			boolean referenced = false;
			for (ValidatedSigner us : this.getSigners()) 
			{

				for (ReferenceDoc rd : us.getRefDocs())
				{
					if (rd.getId().equals(subResult.getId()))
					{
						referenced = true;
						break;
					}
				}
			}
			
			if(referenced == false) 
			{
				found = false;
				break;
			}
		}

		return found;
	}

	@JsonIgnore
	public LinkedList<ValidatedSigner> getReferenceSigners() 
	{
		LinkedList<ValidatedSigner> signers = new LinkedList<ValidatedSigner>();
		signers.addAll(this.getSigners());

		// ASiC signers of the parent that reference this document
		if (this.getParent() != null) 
		{
			// Only parent signers with the ASiC container format count. Such a signer is added
			// once for each of its references whose id equals this document's id.
			for (ValidatedSigner signer : this.getParent().getSigners())
			{
				if (signer.getContainerFormat().equals(ContainerFormat.ASIC)) 
				{
					for (ReferenceDoc rd : signer.getRefDocs()) 
					{
						if (rd.getId().equals(this.getId())) 
						{
							signers.add(signer);
						}
					}
				}
			}
		}
		return signers;
	}
	
	@JsonIgnore
	public InputHandler getHandler()
	{
		// Only a ParsedTransientDocument carries an input handler; any other document type, or
		// none at all, yields null.
		if (this.internalDocument instanceof ParsedTransientDocument)
		{
			return ((ParsedTransientDocument) this.internalDocument).getInputHandler();
		}
		else
		{
			return null;
		}
	}
}
