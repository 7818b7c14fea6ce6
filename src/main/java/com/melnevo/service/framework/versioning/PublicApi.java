package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service endpoint as part of the public REST API. Public endpoints can be addressed with versioned media types
 * (and versioned URIs) from {@link #since()} on; an endpoint with a {@link #deprecatedSince()} version is deprecated
 * from that version on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PublicApi {

	/** The version in which the endpoint became public API. */
	EMelnevoVersion since();

	/**
	 * The version from which on the endpoint is deprecated. {@link EMelnevoVersion#VERSION_1_0_0} (the default) means
	 * that the endpoint is not deprecated.
	 */
	EMelnevoVersion deprecatedSince() default EMelnevoVersion.VERSION_1_0_0;
}
