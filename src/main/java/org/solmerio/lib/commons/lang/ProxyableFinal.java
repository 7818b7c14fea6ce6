package org.solmerio.lib.commons.lang;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents that the annotated class is meant to be final, but is left open so that frameworks (e.g. CDI)
 * can create proxies of it. It must not be subclassed otherwise.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ProxyableFinal {
	// marker
}
