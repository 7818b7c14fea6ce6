package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that is set from the given attribute of the given processor parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioFieldParameter {

	/** The name of the parameter. */
	String parameter();

	/** The name of the attribute. */
	String attribute();

	/** The description of the parameter. */
	String description() default "";
}
