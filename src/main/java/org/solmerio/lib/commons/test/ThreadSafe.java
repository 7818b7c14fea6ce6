package org.solmerio.lib.commons.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents that a class, method or the object of a type use (e.g. a callback handed to parallel code)
 * may be used by several threads at the same time.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.TYPE_USE, ElementType.METHOD, ElementType.CONSTRUCTOR,
		ElementType.FIELD, ElementType.PARAMETER })
public @interface ThreadSafe {
	// marker
}
