package org.solmerio.engine.core.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes an attribute (a method parameter) of a processor parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ASolmeRioAttribute {

	/** The name of the attribute. */
	String name();

	/** The description of the attribute. */
	String description() default "";
}
