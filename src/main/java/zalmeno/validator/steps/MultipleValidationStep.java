package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.List;

/**
 * A step that gives a list of messages, never null.
 */
public interface MultipleValidationStep {

	public List<ValidatorMessage> checks(ValidationContextParameters vcp);
}
