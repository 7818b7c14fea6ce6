/*
 * Holds static helpers shared by dashboard and dashboard-template services; its single check turns
 * a missing permission on a dashboard into a ForbiddenException.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import jakarta.ws.rs.ForbiddenException;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;

/**
 * Defines useful methods that can be used by several dashboard- or
 * dashboard-template services.
 */
public abstract class DashboardServiceUtils extends ApiBase {

	/**
	 * Returns normally when the right is held and otherwise throws, so callers need no result to
	 * test.
	 */
	public static void checkDashboardAccess(DashboardDescriptor dashboardDescriptor, ServicePermissions permissions,
			User user, EBasicPermission accessRight) throws ForbiddenException, StorageException {
		// Permissions are keyed by the dashboard's ID string in the DASHBOARDS scope, so renaming
		// a dashboard does not change who may access it.
		if (!permissions.hasBasicPermission(EBasicPermissionScope.DASHBOARDS, dashboardDescriptor.getId().toString(),
				accessRight)) {
			// The user and the dashboard name only feed the message and play no part in the
			// decision.
			throw new ForbiddenException("User " + user + " has insufficient access rights for dashboard "
					+ dashboardDescriptor.name + ". Required: " + accessRight);
		}
	}
}
