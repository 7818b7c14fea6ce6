package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String field of an {@link IOption} as a schedule (a cron expression). Each time the schedule fires, either
 * the {@link #triggerClass()} is scheduled with the option's id as parameter, or the {@link #runnableClass()} is run
 * for the option.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ScheduleOption {

	/** The trigger to schedule ({@link Void} for none). */
	Class<?> triggerClass() default Void.class;

	/** The job to run ({@link OptionScheduledRunnable} itself for none). */
	Class<? extends OptionScheduledRunnable> runnableClass() default OptionScheduledRunnable.class;

	/** The name of a boolean field of the option that must be true for the schedule to be active (empty for none). */
	String enablementOption() default "";
}
