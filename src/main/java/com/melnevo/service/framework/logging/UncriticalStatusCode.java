package com.melnevo.service.framework.logging;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.core.logging.ELogLevel;

/**
 * Marks a specific HTTP response status code of an endpoint as "uncritical", i.e. that this specific status code
 * response should not be marked as an error in the logs, but rather as a default/info message. This makes logs easier
 * to scan for genuine error conditions without generating log messages for behavior that is perfectly "normal", e.g.
 * retry requests when a resource has not been finished yet.
 * <p>
 * Can be combined (via {@link UncriticalStatusCodes}) for multiple HTTP response status codes simultaneously.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(UncriticalStatusCodes.class)
public @interface UncriticalStatusCode {

	/** The status code. */
	Response.Status value();

	/** The log level to use for logging a response with this status code. */
	ELogLevel logLevel() default ELogLevel.INFO;
}
