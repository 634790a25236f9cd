package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * A single-message step that runs only as the sub step of another step.
 */
public abstract class SingleValidationSubStepImpl extends SingleValidationStepImpl implements ValidationSubStep {

	public SingleValidationSubStepImpl(ValidationType type) {
		super(type);
	}
}
