package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares scheduling hints of an analysis step class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface AnalysisStep {

	/** The scheduling hints. */
	EAnalysisStepParameter[] hints() default {};
}
