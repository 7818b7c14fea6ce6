package org.solmerio.engine.service.doc;

import com.melnevo.core.rest.EHttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documents what a service does for one HTTP method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ASolmeRioServiceMethodDocs.class)
public @interface ASolmeRioServiceMethodDoc {

	/** The HTTP method. */
	EHttpMethod method();

	/** The description of what the service does for the method. */
	String description() default "";

	/** The description of the value returned for the method. */
	String returnValue();
}
