package com.melnevo.service.framework.cache;

import com.melnevo.service.framework.cache.etag.IETagContributor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Instructs Melnevo to generate appropriate "Cache-Control" and "ETag" HTTP headers in responses. The annotation can
 * either be applied to the class or to a specific resource method within it.
 *
 * <p>
 * Valid values for the "Cache-Control" header can be either configured by providing arguments to the annotation or
 * using one of the constants in this class.
 * </p>
 *
 * <p>
 * The "ETag" header is created by executing the classes specified in the annotation which implement the
 * {@link IETagContributor} interface.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Cache {

	// Value in seconds. A maxAge of 1 lets a client reuse a response for one second only before
	// asking again.
	int MAX_CACHE_TIME_SECONDS = 1;

	/** Integer literal for 365 days in seconds. */
	int VERY_LONG_CACHE_DURATION_SECONDS = 60 * 60 * 24 * 365;

	/**
	 * "max-age" in seconds.
	 */
	int maxAge() default -1;

	/**
	 * "no-store"
	 */
	boolean noStore() default false;

	/**
	 * "no-transform"
	 */
	boolean noTransform() default false;

	/**
	 * "must-revalidate"
	 */
	boolean mustRevalidate() default false;

	/**
	 * "private"
	 */
	boolean isPrivate() default false;

	/**
	 * The {@link IETagContributor}s used by Melnevo to calculate the "ETag" for the response.
	 */
	Class<? extends IETagContributor>[] eTagContributors() default {};
}
