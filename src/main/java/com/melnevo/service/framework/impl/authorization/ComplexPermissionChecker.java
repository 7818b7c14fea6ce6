/*
 * Enforces a complex-permission annotation by asking its value whether the caller's permissions
 * satisfy it, and answers 403 with the value's description when they don't.
 */
package com.melnevo.service.framework.impl.authorization;

import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import jakarta.ws.rs.ForbiddenException;

class ComplexPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresComplexPermission> {

	public ComplexPermissionChecker() {
		super(RequiresComplexPermission.class);
	}

	@Override
	protected void checkPermission(RequiresComplexPermission complexPermission) {
		if (!complexPermission.value().hasPermission(serviceInfo.getPermissions())) {
			throw new ForbiddenException("Permission denied! Required: " + complexPermission.value().getDescription());
		}
	}
}
