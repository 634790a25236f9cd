package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base class of the validation steps, ordered by their StepOrder annotation.
 * 
 */
public class ValidationStep implements Comparable<ValidationStep> {

	/** The logger. */
	protected final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * il tipo associato al validation step
	 */
	private ValidationType type;

	/**
	 * SubStep handled by this step
	 */
	protected LinkedList<ValidationSubStep> subSteps = new LinkedList<ValidationSubStep>();

	/**
	 * Costruttore standard
	 * 
	 */
	public ValidationStep(ValidationType type) {
		this.type = type;
	}

	/**
	 * restituisce il tipo associato al validation step
	 * 
	 * @return il tipo del validation step
	 */
	public ValidationType getType() {
		return type;
	}

	@Override
	public int compareTo(ValidationStep o) {
		// A step without StepOrder counts as order 100. For example, order 3 against an
		// unannotated step gives 3 - 100 = -97, so the annotated step sorts first.
		return (retrieveAnnotationOrder(this) == null ? 100 : retrieveAnnotationOrder(this).order()) - (retrieveAnnotationOrder(o) == null ? 100 : retrieveAnnotationOrder(o).order());
	}

	/**
	 * Retrieve the Context annotation of a ValidationStep
	 * 
	 * @param step the step to inspect
	 * @return the annotation, or null if absent
	 */
	public static StepContext retrieveAnnotationContext(ValidationStep step) {
		// Returns the first StepContext found on the step's class, or null.
		if (step.getClass().getAnnotations().length > 0) {
			for (Annotation elem : step.getClass().getAnnotations()) {
				if (elem instanceof StepContext) {
					return (StepContext) elem;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve the Order annotation of a ValidationStep
	 * 
	 * @param step the step to inspect
	 * @return the annotation, or null if absent
	 */
	public static StepOrder retrieveAnnotationOrder(ValidationStep step) {
		// A null result makes compareTo use 100.
		if (step.getClass().getAnnotations().length > 0) {
			for (Annotation elem : step.getClass().getAnnotations()) {
				if (elem instanceof StepOrder) {
					return (StepOrder) elem;
				}
			}
		}
		return null;
	}

	/**
	 * cycle and check all the subSteps in this ValidationStep
	 * 
	 * @return the messages produced by the subSteps
	 */
	protected LinkedList<ValidatorMessage> checkSubSteps(ValidationContextParameters validationContextParameters) {
		// Messages keep the order of the sub steps.
		LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

		for (ValidationSubStep subStep : subSteps) {
			// Any sub step that is not a SingleValidationStep is cast to MultipleValidationStep,
			// so any other sub step type throws ClassCastException.
			if (subStep instanceof SingleValidationStep) {
				ValidatorMessage iterationResult = ((SingleValidationStep) subStep).check(validationContextParameters);
				// Null results and null lists are skipped, so a sub step with nothing to report
				// adds nothing.
				if (iterationResult != null) {
					messages.add(iterationResult);
				}
			} else {
				List<ValidatorMessage> validatorMessageList = ((MultipleValidationStep) subStep).checks(validationContextParameters);
				if (validatorMessageList != null) {
					messages.addAll(validatorMessageList);
				}
			}
		}

		return messages;
	}
}
