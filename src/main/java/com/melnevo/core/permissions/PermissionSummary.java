package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** What the current user may do on the instance, as sent to clients to show or hide functionality. */
@ExportToTypeScript
public class PermissionSummary {

	/** Whether the user is an administrator of the instance. */
	@JsonProperty("isAdmin")
	private final boolean isAdmin;

	/** The global permissions of the user. */
	@JsonProperty("globalPermissions")
	private final Set<EGlobalPermission> globalPermissions;

	/** Whether the user may use the admin perspective. */
	@JsonProperty("mayAccessAdminPerspective")
	private final boolean mayAccessAdminPerspective;

	/** Whether the user may use the projects perspective. */
	@JsonProperty("mayAccessProjectsPerspective")
	private final boolean mayAccessProjectsPerspective;

	/** Whether the user may use the audit perspective. */
	@JsonProperty("mayAccessAuditPerspective")
	private final boolean mayAccessAuditPerspective;

	/** Whether the user may use the reports perspective. */
	@JsonProperty("mayAccessReportsPerspective")
	private final boolean mayAccessReportsPerspective;

	/** Constructor. */
	public PermissionSummary(boolean isAdmin, Set<EGlobalPermission> globalPermissions,
			boolean mayAccessAdminPerspective, boolean mayAccessProjectsPerspective,
			boolean mayAccessAuditPerspective, boolean mayAccessReportsPerspective) {
		this.isAdmin = isAdmin;
		this.globalPermissions = globalPermissions;
		this.mayAccessAdminPerspective = mayAccessAdminPerspective;
		this.mayAccessProjectsPerspective = mayAccessProjectsPerspective;
		this.mayAccessAuditPerspective = mayAccessAuditPerspective;
		this.mayAccessReportsPerspective = mayAccessReportsPerspective;
	}

	/** Returns whether the user is an administrator of the instance. */
	public boolean isAdmin() {
		return isAdmin;
	}
}
