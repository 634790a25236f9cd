package zalmeno.validator.steps.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Position of a step: lower orders run first, an unannotated step counts as 100, and 0 turns the
 * step off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepOrder {
	int order();
}
