/*
 * Computes the calculated validation date for a signature and, for signatures with a timestamp,
 * the validation level, and stores both in the shared ValidationContextParameters for later steps.
 * innerCheck picks the date source case by case: the date of a standalone timestamp token, the
 * first embedded timestamp token (checked through LevelValidationUtils), the CMS signing-time
 * attribute read by getSigningTime, the caller-supplied validation date, or the system clock.
 * attachCertChain rebuilds the level result's signer chain from certificate-database entries.
 * innerCheck always returns null, so the step only sets context state and adds no message.
 */
package zalmeno.validator.steps.core;

import zalmeno.dts.TimeStampToken;
import zalmeno.tsl.CertChain;
import zalmeno.tsl.ChainEntry;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.utils.LevelValidationUtils;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;

/**
 * Step di controllo che recupera il livello di validazione di una firma
 */
@StepOrder(order=0)
public class StepValidationLevel extends SignatureValidationStep {

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> firstLevelResults, ValidationContextParameters vcp) {
		Date ref;
		Date requestedDate = null;
		Date timeStampDate = null;
		// Used only in the TST branch to parse the signature date string, read in the context's
		// time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		dateFormat.setTimeZone(vcp.getTimeZone());

		// Without a signature nothing is set, not even the fallback date.
		if (vcp.getSignature() != null) {
			try {
				// la marca temporale stessa ha un formato differente
				if (vcp.getSignature().getFormat().equals(SignatureFormat.TST))
				{
					// For a standalone timestamp token, its signature date string gives the time
					// when a signer certificate is present; otherwise the caller's validation date
					// is used, or failing that the current system time.
					if(vcp.getSignerCertificate()!=null	&& vcp.getSignature().getSignatureDate()!=null)
					{
						ref = dateFormat.parse(vcp.getSignature().getSignatureDate());
						vcp.setCalculatedValidationDate(new ValidationDate(ref, DateSource.TIMESTAMP));
					}
					else if(vcp.getValidationDate()!=null)
						vcp.setCalculatedValidationDate(vcp.getValidationDate());
					else
						vcp.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));

					// Returns early because every branch above has already set the calculated
					// date.
					return null;
				}

				// Only the first timestamp token is examined; any later tokens are ignored here.
				if (vcp.getSignature().getTimeStampTokens() != null && !vcp.getSignature().getTimeStampTokens().isEmpty()) {
					if (vcp.getSignature().getTimeStampTokens().get(0) != null) {
						// Re-parses the token from its signature info to reach the TSA certificate
						// and the timestamp date.
						TimeStampToken dts = new TimeStampToken(vcp.getSignature().getTimeStampTokens().get(0).getSignatureInfo());

						if (dts.getTSACert() != null) {
							ref = dts.getDate();
							ValidationDate validationDate = null;
							//Imposto la data del dts come data della firma
							Certificate signerCert=null;
							// A missing signer certificate throws here and the exception is
							// swallowed, so signerCert is passed to the level check as null.
							try{
								signerCert=vcp.getSignerCertificate().getCert(); 
							}catch(Exception ex)
							{}
							// Checks the signature level with the timestamp date as reference
							// time, using the embedded certificates, the OCSP responses and the
							// document's CRLs.
							LevelValidation levelVal = LevelValidationUtils.validateLevelByRefCRL(ref,
									signerCert, dts.getTSACert(), vcp.getLstCert(), vcp.getLstOcsp(),
									vcp.getDoc().getCrls(), logger, vcp.getConfig().getNetConfiguration());

							if (levelVal != null) {
								if (levelVal.getSignerChain() != null) {
									// Replaces the returned signer chain with database-backed
									// entries before the result is stored in the context.
									attachCertChain(levelVal, vcp);
								}
								vcp.setLevelValidation(levelVal);
								// Only a level of T or above lets the timestamp drive the date;
								// below T, or when the result is null, no date is set here and
								// ensureCalculatedValidationDate supplies the fallback.
								if (levelVal.getLevel().compareTo(SignatureLevel.T) >= 0) {
									// Controllo che la data indicata dal
									// timestamp token sia successiva alla data
									// di validazione fornita
									boolean applyRef = false;

									if (vcp.getValidationDate() != null) {
										try {
											requestedDate = vcp.getValidationDate().getDate();
											timeStampDate = dts.getDate();

											// Keeps the earlier of the two dates: with a requested
											// time of 10:00 and a timestamp of 12:00 the requested
											// date is used; with a timestamp of 10:00 and a
											// requested time of 12:00, or equal times, the
											// timestamp date is used.
											if (timeStampDate.after(requestedDate)) {
												vcp.setCalculatedValidationDate(vcp.getValidationDate());
												applyRef=true;
											}
										} catch (Exception ex) {
											// A failure here leaves applyRef false, so the
											// timestamp date is used.
											logger.debug(ex.getMessage());

										}
									}

									if (!applyRef) {
										validationDate = new ValidationDate(dts.getDate(), DateSource.TIMESTAMP);
										vcp.setCalculatedValidationDate(validationDate);
									}
								}

							}
						} else {
							// Se fornita impostata come validationDate altrimenti
							// quella del sistema
							if (vcp.getValidationDate() == null) {
								// The token has no TSA certificate, so no level is computed and
								// the date falls back to the supplied validation date or the
								// system clock.
								vcp.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
							} else
								vcp.setCalculatedValidationDate(vcp.getValidationDate());

						}
					}
				} else {
					// With no timestamp tokens, the signing time is used only when the signer
					// certificate reports isRsVerified; otherwise the fallback below applies.
					if (vcp.getSignerCertificate() != null &&  vcp.getSignerCertificate().isRsVerified()) {
						SignerInfo s = vcp.getSignature().getSignerInfoData().getSignerInfo();
						Time sTime = getSigningTime(s);
						if (sTime != null) {
							// An absent signing-time attribute leaves the date unset for the
							// fallback.
							vcp.setCalculatedValidationDate(new ValidationDate(sTime.getDate(), DateSource.RSVERIFIED));
						}
					}
				}

				// Fills the date from the supplied validation date or the clock when no branch
				// above has set it.
				ensureCalculatedValidationDate(vcp);
			} catch (Throwable ex) {
				// Any failure, including a CMSException from getSigningTime or a date parse error,
				// is logged by its message only. ensureCalculatedValidationDate is then skipped,
				// so the calculated date may stay unset.
				logger.error(ex.getMessage());
			}
		}
		return null;
	}

	/**
	 * Leaves an already set calculated date untouched, including one set before this step ran;
	 * otherwise it uses the supplied validation date, then the system time.
	 */
	private static void ensureCalculatedValidationDate(ValidationContextParameters vcp){
		if(vcp.getCalculatedValidationDate()!=null)
			return;
		if (vcp.getValidationDate() == null) {
			vcp.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
			return;
		}
			
		vcp.setCalculatedValidationDate(vcp.getValidationDate());		
		
	}
	
	
	/**
	 * Builds chain entries for the embedded certificates found in the certificate database, then
	 * relinks the level result's signer chain through them. The first signer entry becomes the
	 * start of the new CertChain, and each following entry is set as the parent of the one before
	 * it.
	 */
	private void attachCertChain(LevelValidation levelValidation, ValidationContextParameters vcp) {
		boolean isCADb;
		List<ServiceDbItem> items;
		LinkedList<ChainEntry> lstItems = new LinkedList<ChainEntry>();

		for (int d = 0; d < vcp.getLstCert().size(); d++) {
			Certificate embeddedCert = vcp.getLstCert().get(d);
			// Certificates unknown to the database get no entry, so their signer-chain entries are
			// kept as they are.
			isCADb = vcp.getCertDB().containsCertificate(embeddedCert);

			if (isCADb) {
				items = vcp.getCertDB().queryServiceItems(embeddedCert);
				lstItems.add(new ChainEntry(items));
			}
		}

		ChainEntry rootEntry = null;
		ChainEntry parent = null;

		for (ChainEntry signerEntry : levelValidation.getSignerChain()) {
			ChainEntry crtItem = findMatchingChainEntry(lstItems,signerEntry);
			if (parent == null) {
				rootEntry = crtItem;
				parent = crtItem;
				continue;
			}
			// setParent changes the matched entries themselves, so entries taken from lstItems
			// carry the new links.
			parent.setParent(crtItem);
			parent = crtItem;
		}

		levelValidation.setSignerChain(new CertChain(rootEntry));
	}

	/**
	 * Linear search by certificate equality in which the first match wins; when nothing matches,
	 * the search entry itself is returned.
	 */
	private static ChainEntry findMatchingChainEntry(LinkedList<ChainEntry> items, ChainEntry searchEntry) {
		
		for (int i = 0; i < items.size(); i++) {
			if (searchEntry.getCert().equals(items.get(i).getCert())) {
				return items.get(i);
			}
		}
		
		return searchEntry;
	}


	/**
	 * Ricava il signingTime da SignedAttributes
	 */
	private static Time getSigningTime(SignerInfo signer ) throws CMSException
	{
		// Returns null when signing-time is absent. Throws CMSException when the attribute appears
		// among the unsigned attributes, appears more than once, has other than exactly one value,
		// or isn't a valid Time.
		ASN1ObjectIdentifier attrOID = CMSAttributes.signingTime;
		String attrName = "signing-time";

		// il signing-time non deve comparire tra gli attributi non firmati
		AttributeTable unsignedAttributes = null;

		if (signer.getUnauthenticatedAttributes() != null)
		{
			unsignedAttributes = new AttributeTable(signer.getUnauthenticatedAttributes());
		}

		if (unsignedAttributes != null && unsignedAttributes.getAll(attrOID).size() > 0)
		{
			throw new CMSException("The " + attrName + " attribute MUST NOT be an unsigned attribute");
		}

		AttributeTable signedAttributes = null;

		if (signer.getAuthenticatedAttributes() != null)
		{
			signedAttributes = new AttributeTable(signer.getAuthenticatedAttributes());
		}

		ASN1Primitive signingTime = null;

		if (signedAttributes != null)
		{
			ASN1EncodableVector attributesVector = signedAttributes.getAll(attrOID);
			// Zero instances leave signingTime null, one instance must hold exactly one value, and
			// two or more are rejected.
			switch (attributesVector.size())
			{
			case 0:
				{
					break; //signingTime missing
				}
			case 1:
				{
					Attribute attr = (Attribute) attributesVector.get(0);

					ASN1Set attrValues = attr.getAttrValues();

					if (attrValues.size() != 1)
					{
						throw new CMSException("A " + attrName + " attribute MUST have a single attribute value");
					}

					signingTime = attrValues.getObjectAt(0).toASN1Primitive();
					break;
				}
			default:
				throw new CMSException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the "
						+ attrName + " attribute");
			}
		}

		if (signingTime == null)
		{
			// signing-time assente
			return null;
		}
		try
		{
			// Time.getInstance accepts UTCTime and GeneralizedTime values; anything else raises
			// IllegalArgumentException, which is rethrown as CMSException.
			return Time.getInstance(signingTime);
		}
		catch (IllegalArgumentException e)
		{
			throw new CMSException("signing-time attribute value not a valid 'Time' structure");
		}
	}

	
}
