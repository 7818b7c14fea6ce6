package com.melnevo.index.simulink.analysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation which needs to be attached to SimulinkFindingAnalysis implementations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface SimulinkFindingAnalysis {

	/** Name of what is checked. */
	String name();

	/** One sentence description of what the analysis checks. */
	String description();

	/** Whether or not the analysis is enabled by default. */
	EFindingEnablement enablement() default EFindingEnablement.YELLOW;

	/** The category in which the finding should be grouped in Melnevo. */
	QualityModel.EGroup group();
}
