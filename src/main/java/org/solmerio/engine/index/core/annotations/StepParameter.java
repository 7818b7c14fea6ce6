package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used for for fields of analysis steps that represent
 * regular, custom step parameters, e.g. parts of the configuration of an
 * execution.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StepParameter {

	/**
	 * Determines the name of the parameter in external configuration.
	 */
	String value();

	/**
	 * Set this true for parameters that are optional and may be null at
	 * runtime.
	 */
	boolean optional() default false;

}
