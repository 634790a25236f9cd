/*
 * Turns the corrupted flag of the current signature into integrity messages and is applied in the
 * TST context. For a timestamp built by tstToVol, the flag is false only when the token matched
 * the document content and its signature verified. Otherwise the flag is true, and tstToVol stores
 * the content match as relatedToDoc. That value picks the extra ES0025 error here.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

/**
 * firma crittograficamente integra?
 * 
 */
@StepOrder(order = 3)
@StepContext(formats = { ValidationSignatureFormats.TST })
public class StepSignatureIntegrity extends MultipleValidationSubStepImpl {

	public StepSignatureIntegrity() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> partialMessages, ValidationContextParameters validationContextParameters) {
		LinkedList<ValidatorMessage> messages = new LinkedList<>();

		// A null context or a null signature yields an empty list, not null.
		if (validationContextParameters != null && validationContextParameters.getSignature() != null) {
			// Timestamps get the "mark" message pair, while any other format gets the "sign" pair.
			if (validationContextParameters.getSignature().getFormat() == SignatureFormat.TST) {
				if (!validationContextParameters.getSignature().isCorrupted()) {
					messages.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0004_MARK_INTACT));
				} else {
					messages.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0004_MARK_CORRUPTED));
					// Example: if the token verified but did not match the content, then corrupted
					// is true and relatedToDoc is false, so both ES0004 and ES0025 are returned.
					if (validationContextParameters.getSignature().getTstSpecific() != null && !validationContextParameters.getSignature().getTstSpecific().isRelatedToDoc()) {
						messages.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0025_NOTIMESTAMPRELATED));
					}
				}
			} else {
				if (!validationContextParameters.getSignature().isCorrupted()) {
					messages.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0003_SIGN_INTACT));
				} else {
					messages.add(new ValidatorMessage(validationContextParameters.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0003_SIGN_CORRUPTED));
				}
			}
		}
		return messages;
	}
}
