package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** The global roles every instance has. */
public class DefaultGlobalRoles {

	/** The administrator of the instance, who has all permissions; it cannot be changed. */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole("Instance Admin",
			"The instance administrator has all permissions.", false, EnumSet.allOf(EGlobalPermission.class));

	/** The roles that cannot be changed and are not stored. */
	public static final List<GlobalRole> FIXED_GLOBAL_ROLES = List.of(INSTANCE_ADMIN);

	/** The roles a new instance starts with, which users may change. */
	static final List<GlobalRole> INITIAL_MUTABLE_ROLES = List.of(
			new GlobalRole("Monitoring System User", "Allows monitoring systems to read the state of the instance.",
					true, Set.of(EGlobalPermission.MONITORING_SERVICES, EGlobalPermission.VIEW_SYSTEM_STATUS)),
			new GlobalRole("Portfolio Overview Manager", "The portfolio overview manager allows creating portfolio overviews.",
					true, Set.of(EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS)));

	private DefaultGlobalRoles() {
		// constants only
	}
}
