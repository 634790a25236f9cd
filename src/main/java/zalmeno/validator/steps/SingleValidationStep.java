package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

/**
 * A step that gives at most one message; null means nothing to report.
 */
public interface SingleValidationStep {

	public ValidatorMessage check(ValidationContextParameters vcp);
}
