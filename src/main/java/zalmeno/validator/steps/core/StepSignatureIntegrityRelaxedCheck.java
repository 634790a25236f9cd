/*
 * Checks a CAdES signer info and produces warnings only, never errors, so a failed check does not
 * invalidate the signature. It makes two separate checks. The first tests whether the signed
 * attributes are DER encoded. The second tests whether a signing-time attribute, when present,
 * falls inside the signer certificate's validity. isValidSigningTime gets the certificate holder
 * through a BouncyCastle verifier and reads the attribute through retrieveSigningTime. That method
 * rejects misplaced, repeated or multi-valued signing-time attributes by throwing an exception.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * firma crittograficamente integra?
 * 
 */
@StepOrder(order = 3)
@StepContext(formats = { ValidationSignatureFormats.CADES })
public class StepSignatureIntegrityRelaxedCheck extends MultipleValidationSubStepImpl {

	public StepSignatureIntegrityRelaxedCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> partialMessages, ValidationContextParameters validationContextParameters) {
		// The context itself is assumed non-null here. A missing signature, signer-info data or
		// SignerInfo returns null instead of an empty list.
		if (validationContextParameters.getSignature() == null) {
			return null;
		}
		if (validationContextParameters.getSignature().getSignerInfoData() == null) {
			return null;
		}
		if (validationContextParameters.getSignature().getSignerInfoData().getSignerInfo() == null) {
			return null;
		}
		LinkedList<ValidatorMessage> messagesList = new LinkedList<>();
		// Each check has its own try, so an exception in one does not stop the other. Any
		// Throwable is only logged at debug level and adds no message for that check.
		try {
			// check if the SignerInfo contains SignedAttributes and those are DER encoded
			if (validationContextParameters.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes() != null) {
				// This check runs only when signed attributes exist, so a signer info without them
				// gets no WS0013.
				boolean isDERAttributes = isDERSignedAttributes(validationContextParameters.getSignature());
				if (!isDERAttributes) {
					messagesList.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0013_NO_RFC5652_SIGNEDATTRIBUTES));
				}
			}
		} catch (Throwable e) {
			logger.debug(e.getMessage());
		}

		try {
			// check if SigningTime exists and it is compatible with certificate validityPeriod
			boolean isValidSigningTime = isValidSigningTime(validationContextParameters.getSignature(), validationContextParameters.getSignerCertificate());
			if (!isValidSigningTime) {
				messagesList.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0014_NO_VALID_SIGNINGTIME));
			}
		} catch (Throwable e) {
			logger.debug(e.getMessage());
		}

		return messagesList;
	}

	// Compares the set's DER re-encoding with its encoding as parsed. They differ when the
	// received set is not already DER, for instance when its elements are not in DER sort order.
	// Any exception counts as not DER.
	protected boolean isDERSignedAttributes(SignatureInformation signatureInfo) {
		try {
			ASN1Set authenticatedAttributes = signatureInfo.getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
			return Arrays.equals(authenticatedAttributes.getEncoded(ASN1Encoding.DER), authenticatedAttributes.getEncoded());
		} catch (Exception e) {
			return false;
		}
	}

	// Returns true when there is no signing time or no associated certificate. It returns false
	// for three cases: a verifier that cannot be built, a malformed or misplaced signing-time
	// attribute, or a signing time outside the certificate's validity.
	protected boolean isValidSigningTime(SignatureInformation signatureInfo, ValidatedCertificate signerCert) {
		SignerInformationVerifier sigVer = null;
		try {
			// The verifier is built only to obtain the associated certificate holder and is never
			// used to verify.
			sigVer = new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(signerCert.getCert().getInternalCert());
		} catch (OperatorCreationException e) {
			// certificate invalid
			return false;
		}

		Time signingTimeValue = null; // it can be null
		try {
			signingTimeValue = retrieveSigningTime(signatureInfo.getSignerInfoData().getSignerInfo());
		} catch (Exception e1) {
			// malformed signing-time attribute
			return false;
		}
		// Example: a signing time after the certificate's notAfter makes isValidOn false, so
		// WS0014 is raised.
		if (sigVer.hasAssociatedCertificate() && signingTimeValue != null) {

			// certificate and time
			X509CertificateHolder cert = sigVer.getAssociatedCertificate();

			// check validity of certificate period
			boolean isValidOn = cert.isValidOn(signingTimeValue.getDate());
			if (!isValidOn) {
				return false;
			}
		}

		return true;
	}

	// Returns null when no signed signing-time attribute exists. It throws CMSException in three
	// cases: the attribute appears among unsigned attributes, it appears more than once, or it
	// holds other than one value.
	private static Time retrieveSigningTime(SignerInfo signerInfo) throws CMSException {
		ASN1ObjectIdentifier identifier = CMSAttributes.signingTime;
		String attrName = "signing-time";

		AttributeTable unsignedAttributes = null;
		if (signerInfo.getUnauthenticatedAttributes() != null) {
			unsignedAttributes = new AttributeTable(signerInfo.getUnauthenticatedAttributes());
		}
		if (unsignedAttributes != null && unsignedAttributes.getAll(identifier).size() > 0) {
			throw new CMSException("The " + attrName + " attribute MUST NOT be an unsigned attribute");
		}
		AttributeTable signedAttributes = null;
		if (signerInfo.getAuthenticatedAttributes() != null) {
			signedAttributes = new AttributeTable(signerInfo.getAuthenticatedAttributes());
		}
		ASN1Primitive signingTime = null;
		// attributes is null only when signedAttributes is null, and the switch below runs only in
		// the opposite case.
		ASN1EncodableVector attributes = signedAttributes == null ? null : signedAttributes.getAll(identifier);
		// check signed attributes
		if (signedAttributes != null) {
			switch (attributes.size()) {
			case 0:
				signingTime = null;
				break;
			case 1:
				Attribute attr = (Attribute) attributes.get(0);
				ASN1Set attrValues = attr.getAttrValues();
				if (attrValues.size() != 1) {
					throw new CMSException("A " + attrName + " attribute MUST have a single attribute value");
				}
				signingTime = attrValues.getObjectAt(0).toASN1Primitive();
				break;
			default:
				throw new CMSException(
						"The SignedAttributes in a signerInfo MUST NOT include multiple instances of the "
								+ attrName + " attribute");
			}
		}

		if (signingTime == null) {
			return null;
		}

		try {
			// Only UTCTime and GeneralizedTime are accepted. Any other value becomes a
			// CMSException, which the caller turns into false.
			return Time.getInstance(signingTime);
		} catch (IllegalArgumentException e) {
			throw new CMSException("signing-time attribute value not a valid 'Time' structure");
		}
	}
}
