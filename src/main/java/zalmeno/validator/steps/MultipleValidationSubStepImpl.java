package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * A step that gives a list of messages: its sub steps run first and their messages are handed to
 * innerChecks. It runs as a step of its own; a null result becomes an empty list.
 */
public abstract class MultipleValidationSubStepImpl extends ValidationStep implements MultipleValidationStep {

	public MultipleValidationSubStepImpl(ValidationType type) {
		super(type);
	}

	@Override
	public List<ValidatorMessage> checks(ValidationContextParameters vcp) {
		List<ValidatorMessage> messages = innerChecks(checkSubSteps(vcp), vcp);
		return messages == null ? new LinkedList<ValidatorMessage>() : messages;
	}

	/**
	 * @param partialMessages the messages of the sub steps
	 * @return the messages of this step, or null for none
	 */
	protected abstract List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> partialMessages, ValidationContextParameters vcp);
}
