/*
 * Reports the QcRetentionPeriod statement of the signer certificate under the qualified signature
 * profile; it runs as a sub step of another step.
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

import java.math.BigInteger;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class StepX509QcRetention extends SingleValidationSubStepImpl {

	public StepX509QcRetention() {
		super(ValidationType.CERTIFICATE);
	}

	/**
	 * QcRetentionPeriod (ETSI EN 319 412-5): the years the registration data are kept after the
	 * certificate expires give INFO IC0042; a malformed or negative period gives ERROR EC0043.
	 * Without the statement there is no message.
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		// A missing context or signer certificate gives an unmanaged error naming this class
		// instead of a QC message.
		if (vcp == null || vcp.getSignerCertificate() == null) {
			return new ValidatorMessage(vcp == null ? null : vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		// An absent statement, or an unreadable QC statements extension, ends the check with no
		// message.
		QCStatement statement = StepsUtils.retrieveQcStatement(vcp.getSignerCertificate().getCert().getInternalCert(), ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod);
		if (statement == null) {
			return null;
		}
		try {
			// A statementInfo that is missing or not an INTEGER makes this line throw, which ends
			// in EC0043.
			BigInteger years = ASN1Integer.getInstance(statement.getStatementInfo()).getValue();
			// Zero is accepted; example: INTEGER 20 gives IC0042 with the text "20", while -1
			// skips to EC0043.
			if (years.signum() >= 0) {
				return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0042_QC_RETENTION_PERIOD, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, years.toString());
			}
		} catch (RuntimeException e) {
			logger.debug(e.getMessage());
		}
		// Shared by a negative value and every exception caught above.
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0043_QC_RETENTION_PERIOD_MALFORMED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
	}
}
