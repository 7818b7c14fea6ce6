package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Includes the parameter documentation of another class (and its super classes) in that of a service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIncludeSolmeRioServiceParameterDocs {

	/** The class whose parameter documentation is included. */
	Class<?> classWithParameters();
}
