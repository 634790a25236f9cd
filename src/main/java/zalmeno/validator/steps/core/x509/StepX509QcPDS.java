/*
 * Reads the QcPDS statement of the signer certificate and reports, under the qualified signature
 * profile, either the disclosure statement URLs or a warning that they are not usable; it runs as
 * a sub step of another step.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class StepX509QcPDS extends SingleValidationSubStepImpl {

	public StepX509QcPDS() {
		super(ValidationType.CERTIFICATE);
	}

	/**
	 * QcPDS (ETSI EN 319 412-5): the PKI disclosure statements, a list of (https URL, two-letter
	 * language). With at least one in English and all well formed, INFO IC0046 lists the URLs;
	 * otherwise WARNING WC0047. The URLs are not fetched. Without the statement there is no
	 * message.
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		if (vcp == null || vcp.getSignerCertificate() == null) {
			return new ValidatorMessage(vcp == null ? null : vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		QCStatement statement = StepsUtils.retrieveQcStatement(vcp.getSignerCertificate().getCert().getInternalCert(), ETSIQCObjectIdentifiers.id_etsi_qcs_QcPds);
		if (statement == null) {
			return null;
		}
		try {
			List<String> urls = new LinkedList<String>();
			boolean wellFormed = true;
			boolean english = false;
			// The loop goes on after a flaw is found, so every URL is collected, even though a
			// flaw means the list is not reported.
			for (ASN1Encodable element : ASN1Sequence.getInstance(statement.getStatementInfo())) {
				ASN1Sequence location = ASN1Sequence.getInstance(element);
				// An entry with fewer than two items, or with strings of the wrong type, throws
				// and ends in WC0047.
				String url = DERIA5String.getInstance(location.getObjectAt(0)).getString();
				String language = DERPrintableString.getInstance(location.getObjectAt(1)).getString();
				// A third item, a URL without the https prefix (checked case-sensitively) or a
				// language code not two letters long makes the whole list not well formed.
				wellFormed &= location.size() == 2 && url.startsWith("https://") && language.length() == 2;
				// One English entry is enough, matched without regard to case, so "EN" counts.
				english |= language.equalsIgnoreCase("en");
				urls.add(url);
			}
			if (wellFormed && english) {
				return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0046_QC_PDS, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, String.join(", ", urls));
			}
		} catch (RuntimeException e) {
			logger.debug(e.getMessage());
		}
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0047_QC_PDS_NOT_VALID, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
	}
}
