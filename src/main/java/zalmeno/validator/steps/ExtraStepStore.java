package zalmeno.validator.steps;

import java.util.LinkedList;

/**
 * Service that gives the steps run on unsigned documents.
 */
public interface ExtraStepStore {

	public LinkedList<ValidationStep> getSteps();
}
