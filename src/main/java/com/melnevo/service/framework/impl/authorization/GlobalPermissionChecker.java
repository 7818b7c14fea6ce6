/*
 * Enforces a global-permission annotation by passing each listed permission to the permission
 * service's global check; no request parameters are read, and an empty list checks nothing.
 */
package com.melnevo.service.framework.impl.authorization;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

class GlobalPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresGlobalPermission> {

	public GlobalPermissionChecker() {
		super(RequiresGlobalPermission.class);
	}

	@Override
	protected void checkPermission(RequiresGlobalPermission globalPermission) {
		EGlobalPermission[] permissions = globalPermission.value();
		for (EGlobalPermission permission : permissions) {
			serviceInfo.getPermissions().checkGlobalPermission(permission);
		}
	}
}
