package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link EBasicPermission} based permissions annotation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresBasicPermission {

    /**
     * The scope that an entity may have, i.e. {@link EBasicPermissionScope#Group} or {@link EBasicPermissionScope#User}.
     * In case one wishes to query groups and users, {@link EBasicPermissionScope#Global} may also be passed. In case no
     * path or query parameter is supplied, the current user will be used as an entity for the permission check. In case
     * a path or query parameter is supplied, its value will be matched against groups or users, depending on the chosen
     * {@link EBasicPermissionScope}.
     *
     * @return {@link EBasicPermissionScope} scope.
     */
    EBasicPermissionScope scope();

    /**
     * Declares which permissions need to be fulfilled by the requesting entity.
     *
     * @return EBasicPermission permissions.
     */
    EBasicPermission[] permissions();

    /**
     * The name of the path parameter supplying the entity's name or id.
     *
     * @return Path parameter name.
     */
    String entityPathParameter() default "";

    /**
     * The name of the query parameter supplying the entity's name or id.
     *
     * @return Query parameter name.
     */
    String entityQueryParameter() default "";

}
