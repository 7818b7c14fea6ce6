package com.melnevo.service.framework.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service (or a single endpoint) that only exists to keep an outdated URL of another service working. Such
 * services are reported when they are used and are hidden from the API documentation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface LegacyApi {
	// marker annotation
}
