package org.solmerio.lib.commons.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link CommandLineBase} subclass as handler of a command line option. A method with one String
 * parameter gets the option's argument; a method without parameters handles a flag.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The short name, used as "-c" (0 for none). */
	char shortName() default 0;

	/** The long name, used as "--name". */
	String longName();

	/** The description shown in the usage. */
	String description();

	/** Whether the option takes all following arguments up to the next option, calling the method for each. */
	boolean greedy() default false;
}
