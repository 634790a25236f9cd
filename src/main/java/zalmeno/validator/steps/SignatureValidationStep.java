package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * A single-message step on a signature.
 */
public abstract class SignatureValidationStep extends SingleValidationStepImpl {

	public SignatureValidationStep() {
		super(ValidationType.SIGNATURE);
	}
}
