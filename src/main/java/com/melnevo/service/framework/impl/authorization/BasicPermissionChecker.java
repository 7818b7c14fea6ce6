/*
 * Enforces a basic-permission annotation by reading entity names from the annotated path or query
 * parameter and passing each name and permission pair, in the annotation's scope, to the
 * permission service's basic check.
 */
package com.melnevo.service.framework.impl.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import java.util.List;

class BasicPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresBasicPermission> {

	public BasicPermissionChecker() {
		super(RequiresBasicPermission.class);
	}

	@Override
	protected void checkPermission(RequiresBasicPermission basicPermission) {
		List<String> entityNames = getPathOrQueryParameters(basicPermission.entityPathParameter(),
				basicPermission.entityQueryParameter());
		EBasicPermission[] permissions = basicPermission.permissions();

		// A repeated query parameter, as in ?e=a&e=b, yields two names, so both are checked.
		for (String entityName : entityNames) {
			for (EBasicPermission permission : permissions) {
				serviceInfo.getPermissions().checkBasicPermission(basicPermission.scope(), entityName, permission);
			}
		}
	}
}
