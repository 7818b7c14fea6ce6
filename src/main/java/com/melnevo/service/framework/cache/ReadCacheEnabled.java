package com.melnevo.service.framework.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows a service method to be cached. The annotation can be applied to the class or to a specific resource method
 * within it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ReadCacheEnabled {

    /**
     * Maximum response size that can be cached.
     */
    long maximumStoreCacheSize() default Long.MAX_VALUE;
}
