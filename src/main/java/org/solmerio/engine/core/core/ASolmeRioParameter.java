package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that takes a processor parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASolmeRioParameter {

	/** The name of the parameter. */
	String name();

	/** The minimal number of occurrences. */
	int minOccurrences() default 0;

	/** The maximal number of occurrences (-1 for unbounded). */
	int maxOccurrences() default -1;

	/** The description of the parameter. */
	String description() default "";
}
