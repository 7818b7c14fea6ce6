package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used for for fields of analysis steps that represent
 * complex, custom step parameters, e.g. composed parts of the configuration of
 * an execution. The values for such parameters will be determined by looking
 * up all configuration parameter names with the given prefix and storing
 * these in a Java object of the field type, e.g. a Map or a custom bean.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StepParameterObject {

	/**
	 * The prefix for the names of the parameters used for this object.
	 */
	String namePrefix() default "";

}
