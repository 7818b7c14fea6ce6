package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation with which the parameter type of an option field can be manually overridden. This is only useful in
 * special cases where auto-detection fails.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.FIELD })
@Documented
public @interface OptionParameterType {

	/** The parameter type */
	EOptionParameterType value();
}
