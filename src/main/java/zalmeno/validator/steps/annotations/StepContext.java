/*
 * Annotation kept at run time, so step classes can be inspected by reflection for the formats and
 * profiles they declare.
 */
package zalmeno.validator.steps.annotations;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Signature formats, and profiles, a step is meant for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepContext {
	ValidationSignatureFormats[] formats();

	/**
	 * Optional: empty unless a step names profiles.
	 */
	ValidationProfile[] profiles() default {};
}
