package com.melnevo.service.framework.authentication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service that allows calls by any user, including when a user does not
 * have logged in.
 *
 * Even though no login is required, authentication may still be enforced.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresNoLogin {

	/**
	 * Declares the reason why a resource may not require any login.
	 */
	String description() default "The API requires no login.";

}
