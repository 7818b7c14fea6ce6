package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link EBasicPermission} based permission check
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresUserPermission {

	/**
	 * Declares which permissions need to be passed to access this resource.
	 * 
	 * @return The {@link EBasicPermission} permissions required to access a given resource.
	 */
	EBasicPermission[] value();

	/**
	 * Denotes
	 * {@link jakarta.ws.rs.PathParam} value or {@link jakarta.ws.rs.QueryParam} value
	 * denoting the user, if not the current logged in user
	 */
	String entityPathParameter() default "user";
}
