package zalmeno.validator.parser.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Position of a SignatureParserBuilder: lower orders are tried first, and an unannotated builder
 * counts as 100.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserBuilderOrder {
	int order();
}
