package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares the type of the services that extend the annotated base class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceType {

	/** The type of the services. */
	ESolmeRioServiceType value();
}
