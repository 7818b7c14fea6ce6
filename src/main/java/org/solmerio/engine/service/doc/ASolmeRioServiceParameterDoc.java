package org.solmerio.engine.service.doc;

import com.melnevo.core.rest.EHttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documents a request parameter of a service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ASolmeRioServiceParameterDocs.class)
public @interface ASolmeRioServiceParameterDoc {

	/** The name of the parameter. */
	String name();

	/** The description of the parameter. */
	String description();

	/** The HTTP methods that take the parameter; all methods if empty. */
	EHttpMethod[] methods() default {};

	/** Whether the parameter must be given. */
	boolean required() default false;
}
