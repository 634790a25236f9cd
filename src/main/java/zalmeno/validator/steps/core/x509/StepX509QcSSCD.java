/*
 * Reports, under the qualified signature profile, whether the signer certificate declares its key
 * held in a qualified signature creation device; it runs as a sub step of another step.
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

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

public class StepX509QcSSCD extends SingleValidationSubStepImpl {

	public StepX509QcSSCD() {
		super(ValidationType.CERTIFICATE);
	}

	/**
	 * QcSSCD (ETSI EN 319 412-5): a private key held in a qualified signature creation device gives
	 * INFO IC0044; without the statement the key is not known to be in one, WARNING WC0045.
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		// Without a context, the message factory passed is null.
		if (vcp == null || vcp.getSignerCertificate() == null) {
			return new ValidatorMessage(vcp == null ? null : vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		// Only the presence of the statement counts; its statementInfo is not read.
		if (StepsUtils.retrieveQcStatement(vcp.getSignerCertificate().getCert().getInternalCert(), ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) != null) {
			return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0044_QC_SSCD, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
		}
		// Unlike the other QC steps, this step reports a missing statement; an unreadable QC
		// statements extension also lands here as a warning, since retrieveQcStatement returns
		// null for it.
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0045_QC_NO_SSCD, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
	}
}
