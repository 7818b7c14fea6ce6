package com.melnevo.core.logging;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;

import java.util.EnumSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Audit Logging for relevant events. This class provides a collection of methods that log information about these
 * events.
 */
public class AuditLogs {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Basic permissions for which failed checks are logged. */
	private static final Set<EBasicPermission> LOGGED_FAILED_BASIC_PERMISSIONS = new UnmodifiableSet<>(
			EnumSet.of(EBasicPermission.EDIT_ROLES));

	/** Global permissions for which failed checks are logged. */
	private static final Set<EGlobalPermission> LOGGED_FAILED_GLOBAL_PERMISSIONS = new UnmodifiableSet<>(
			EnumSet.of(EGlobalPermission.EDIT_ROLES, EGlobalPermission.EDIT_GLOBAL_ROLES, EGlobalPermission.CREATE_USERS,
					EGlobalPermission.CREATE_GROUPS));

	/** Project permissions for which failed checks are logged. */
	private static final Set<EProjectPermission> LOGGED_FAILED_PROJECT_PERMISSIONS = new UnmodifiableSet<>(
			EnumSet.of(EProjectPermission.EDIT_ROLES));

	/** Log successful user authentication */
	public static void userAuthentication(String username) {
		// A null username is written as the text "null" by string concatenation.
		LOGGER.info("User " + username + " has been successfully authenticated.");
	}

	/** Log successful user logout */
	public static void userLogout(String username) {
		LOGGER.info("User " + username + " successfully logged out");
	}

	/** Log log deletion from the global log data directory. */
	public static void globalLogDeletion(String logName) {
		LOGGER.info("Deleted " + logName);
	}

	/** Log log deletion from the project log data directory. */
	public static void projectLogDeletion(String logName, PublicProjectId projectId) {
		LOGGER.info("Deleted " + logName + " of project " + projectId);
	}

	/** Log user permissions changes. */
	public static void permissionUpdate(String updateMessage) {
		// The caller builds the full message; it is logged unchanged.
		LOGGER.info(updateMessage);
	}

	/** Log failed basic permission check. */
	public static void failedBasicPermissionCheck(EBasicPermission permission, String message) {
		// Only failed checks for permissions in the set above are logged; all others pass
		// silently, which keeps the audit log limited to role and user administration.
		if (LOGGED_FAILED_BASIC_PERMISSIONS.contains(permission)) {
			LOGGER.info(message);
		}
	}

	/** Log failed global permission check. */
	public static void failedGlobalPermissionCheck(EGlobalPermission permission, String message) {
		// Failed checks are logged only for role editing, global role editing and user or group
		// creation.
		if (LOGGED_FAILED_GLOBAL_PERMISSIONS.contains(permission)) {
			LOGGER.info(message);
		}
	}

	/** Log failed project permission check. */
	public static void failedProjectPermissionCheck(EProjectPermission permission, String message) {
		// Only project role editing is audited among failed project permission checks.
		if (LOGGED_FAILED_PROJECT_PERMISSIONS.contains(permission)) {
			LOGGER.info(message);
		}
	}
}
