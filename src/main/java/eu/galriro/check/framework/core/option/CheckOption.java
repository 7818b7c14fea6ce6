package eu.galriro.check.framework.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a check as an option users can configure. The field's initial value is the option's default.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckOption {

	/** The name of the option. */
	String name();

	/** The description of the option. */
	String description();

	/** Whether the option's value is a text of several lines. */
	boolean multilineText() default false;
}
