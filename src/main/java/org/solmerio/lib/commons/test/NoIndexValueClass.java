package org.solmerio.lib.commons.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that looks like an {@link IndexValueClass} (e.g. is serializable) but is never stored in
 * an index.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NoIndexValueClass {

	/** Why the class is not stored in an index. */
	String rationale() default "";
}
