/*
 * Container that lets one method carry several UncriticalStatusCode annotations, kept at runtime
 * so the repeated codes remain readable through reflection.
 */
package com.melnevo.service.framework.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Container for repeated {@link UncriticalStatusCode} annotations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UncriticalStatusCodes {

	UncriticalStatusCode[] value();
}
