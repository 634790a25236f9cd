/*
 * Reports the monetary limit in the signer certificate's QcLimitValue statement, found through
 * StepsUtils.retrieveQcStatement, as a message under the qualified signature profile; it runs as a
 * sub step of another step.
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

import java.math.BigDecimal;
import java.util.LinkedList;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class StepX509QcLimit extends SingleValidationSubStepImpl {

	public StepX509QcLimit() {
		super(ValidationType.CERTIFICATE);
	}

	/**
	 * QcLimitValue (ETSI EN 319 412-5): the limit, amount times ten to the exponent, gives INFO
	 * IC0040 with currency and value, e.g. "EUR 10000"; a malformed or negative value gives ERROR
	 * EC0041. Without the statement there is no limit and no message.
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		if (vcp == null || vcp.getSignerCertificate() == null) {
			// With no context there is no message factory to pass, so null is given; the class
			// name identifies the step in the message.
			return new ValidatorMessage(vcp == null ? null : vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		QCStatement statement = StepsUtils.retrieveQcStatement(vcp.getSignerCertificate().getCert().getInternalCert(), ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue);
		if (statement == null) {
			return null;
		}
		try {
			// A statementInfo that is not a MonetaryValue throws here and ends in EC0041.
			MonetaryValue value = MonetaryValue.getInstance(statement.getStatementInfo());
			// Zero counts as a valid limit.
			if (value.getAmount().signum() >= 0) {
				Iso4217CurrencyCode currency = value.getCurrency();
				// Example: amount 1, exponent 4 and currency 978 given as a number give "978
				// 10000"; intValueExact throws for an exponent outside int range, which also ends
				// in EC0041.
				String limit = (currency.isAlphabetic() ? currency.getAlphabetic() : String.valueOf(currency.getNumeric())) + " "
						+ new BigDecimal(value.getAmount()).scaleByPowerOfTen(value.getExponent().intValueExact()).toPlainString();
				return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0040_QC_LIMIT_VALUE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, limit);
			}
		} catch (RuntimeException e) {
			logger.debug(e.getMessage());
		}
		// Reached both for a negative amount and for any exception caught above.
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0041_QC_LIMIT_VALUE_MALFORMED, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
	}
}
