/*
 * Checks the signer certificate's validated chain. It validates the direct issuer through the
 * context's validator and stores it on the signer, decides trust from the certificate-database
 * service items of the chain's start entry, and reports authority errors, passing on EC0014 or
 * EC0002 found on the issuer. It then matches the chain against the profile at the calculated
 * validation date, which StepValidationLevel fills in, and records the trusted flag on the signer.
 * All findings come back together in one list, which is empty when nothing is wrong.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.ChainEntry;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.utils.ValidatedDocumentUtils;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

/**
 * Step che permette di validare la validita' legale della catena di un certificato
 */
@StepOrder(order = 20)
public class StepX509ValidateCertificateChain extends MultipleValidationSubStepImpl {

	public StepX509ValidateCertificateChain() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		LinkedList<ValidatorMessage> messages;
		CertChain chain;
		ValidatedCertificate signerCertificate;
		boolean isTimeStampCert, matchProfile, isCertTrusted, isValidAuthority;
		ChainEntry issuerEntry;
		String[] args;

		messages = new LinkedList<ValidatorMessage>();

		if (vcp.getSignerCertificate() == null) {
			messages.add(
					new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
			return messages;

		}

		signerCertificate = vcp.getSignerCertificate();

		chain = signerCertificate.getCert().getValidatedChain();

		// Without a start entry there is nothing to check, so EC0028 is returned alone.
		if (chain == null || chain.getStartEntry() == null) {
			messages.add(
					new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0028_NO_CHAIN_FOUND, this.getClass().getName()));
			return messages;
		}

		if (chain.getStartEntry().getParent() == null) {
			isValidAuthority = false;
		} else {
			issuerEntry = chain.getStartEntry().getParent();

			Certificate issuerCert = issuerEntry.getCert();

			// The issuer is validated as a certificate of its own, with a chain starting at its
			// entry and at the requested validation date rather than the calculated one; the
			// result becomes the signer's issuer and is read again below.
			issuerCert.setValidatedChain(new CertChain(issuerEntry));

			ValidatedCertificate issuer = vcp.getValidator().validate(issuerCert, vcp.getProfile(),
					vcp.getValidationDate());

			signerCertificate.setIssuer(issuer);

			isValidAuthority = true;
		}

		isTimeStampCert = vcp.getSignature() != null && vcp.getSignature().getFormat() != null
				&& vcp.getSignature().getFormat().equals(SignatureFormat.TST) ? true : false;

		// Il certificato è trusted?
		isCertTrusted = false;

		List<ServiceDbItem> serviceItems = chain.getStartEntry().getCertDbItem();
		TSLServiceTypeIdentifiers serviceType;

		boolean isSignerCert = true;
		// Only the first service item counts: a CA issuer entry is trusted when its signature is
		// valid, and any other type is trusted unless it is a signer-certificate entry. With no
		// items the certificate is untrusted and isSignerCert stays true.
		if (!serviceItems.isEmpty()) {
			serviceType = serviceItems.get(0).getServiceType();
			if (serviceType.equals(TSLServiceTypeIdentifiers.CaIssuer)) {
				isCertTrusted = serviceItems.get(0).isValidSignature();
			} else {
				isSignerCert = serviceType.equals(TSLServiceTypeIdentifiers.SignerCertificate);
				isCertTrusted = !isSignerCert;
			}

		}

		// An untrusted certificate with no parent entry gets a single authority error: EC0014 when
		// the signature is a timestamp token, EC0002 otherwise.
		if (!isCertTrusted && !isValidAuthority) {
			if (isTimeStampCert) {
				args = new String[] { this.getClass().getName() };
				messages.add(new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY, args));
			} else {
				args = new String[] { this.getClass().getName() };
				messages.add(new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY, args));
			}
		} else { // verifica la chain
			if (!isCertTrusted && signerCertificate.getIssuer() != null) {
				ValidatedCertificate issuer = signerCertificate.getIssuer();

				// EC0014 on the issuer takes precedence, so at most one of the two messages is
				// passed on.
				if (ValidatedDocumentUtils.hasMessage(issuer,
						ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY)) {
					messages.add(new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY, this.getClass().getName()));
				} else if (ValidatedDocumentUtils.hasMessage(issuer,
						ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY)) {
					messages.add(new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY,
							this.getClass().getName()));
				}

			}

		}

	
		// The profile check runs even after authority errors, so both kinds of message can appear
		// together.
		matchProfile = chain.isMatchProfile(vcp.getProfile(), vcp.getCalculatedValidationDate());

		if (!matchProfile) {
			args = new String[] { this.getClass().getName() };
			messages.add(new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EC0023_CERT_AUTHORITY_NOT_VALID_FOR_PROFILE, args));
		}

		// Tracing the service-item cases above, isCertTrusted is true here in every case, so the
		// stored flag equals matchProfile.
		if (isSignerCert)
			isCertTrusted = true;

		signerCertificate.setCertTrusted(matchProfile && isCertTrusted);

		return messages;
	}

	

}
