package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a maintenance trigger that is scheduled periodically as maintenance job, whenever the current minute matches
 * the cron expression. The annotated classes are found through the class index.
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PeriodicMaintenanceJob {

	/** The cron expression (minute, hour, day of month, month, day of week). */
	String cronExpression();
}
