package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EProjectPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link EProjectPermission} based permission check
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresProjectPermission {

    /**
     * Declares which permissions need to be passed to access a given resource.
     * @return The project permissions required to access a given resource.
     */
    EProjectPermission[] value();

}
