package org.solmerio.engine.service.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a service of the older service framework and declares under which id and in which scopes it is available.
 * Annotated classes are found through the class index (see {@link org.solmerio.engine.service.ServiceRegistry}).
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioService {

	/** The id of the service, which is the first element of its URL. */
	String id();

	/** The scopes in which the service is available. */
	ESolmeRioServiceScope[] scopes();

	/** The type of the service. */
	ESolmeRioServiceType type() default ESolmeRioServiceType.CORE;
}
