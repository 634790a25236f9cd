package zalmeno.validator.steps;

/**
 * Marks a step that runs only inside a parent step's subSteps. The step stores skip it.
 */
public interface ValidationSubStep {
}
