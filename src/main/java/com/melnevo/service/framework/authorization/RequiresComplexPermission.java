package com.melnevo.service.framework.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link EComplexPermission} based permission check
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresComplexPermission {

    /**
     * Declares which permissions need to be passed to access a given resource.
     * @return The complex permission required to access a given resource.
     */
    EComplexPermission value();
}
