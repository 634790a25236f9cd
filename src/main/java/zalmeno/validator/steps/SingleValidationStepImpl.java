package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * A single-message step: its sub steps run first and their messages are handed to innerCheck.
 */
public abstract class SingleValidationStepImpl extends ValidationStep implements SingleValidationStep {

	public SingleValidationStepImpl(ValidationType type) {
		super(type);
	}

	@Override
	public ValidatorMessage check(ValidationContextParameters vcp) {
		return innerCheck(checkSubSteps(vcp), vcp);
	}

	/**
	 * @param subResults the messages of the sub steps
	 * @return the message of this step, or null
	 */
	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subResults, ValidationContextParameters vcp);
}
