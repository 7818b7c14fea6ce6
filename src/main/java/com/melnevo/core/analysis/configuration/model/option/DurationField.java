package com.melnevo.core.analysis.configuration.model.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * Marks an option field holding a duration: values without unit are read in the default unit.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DurationField {

	/** The unit of values given without unit. */
	EDurationUnit defaultUnit();

	/** Whether a zero duration may be given to disable the feature. */
	boolean allowDisable() default false;
}
