package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Holds the documentation of several request parameters of a service. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceParameterDocs {

	/** The documentation of the parameters. */
	ASolmeRioServiceParameterDoc[] value();
}
