/*
 * Wraps a dashboard descriptor with flags that depend on the requesting user: write and role-edit
 * permission, privacy, ownership and favorite status. resolveUsers fetches role assignments for a
 * whole list of dashboards with one index call, and then builds one resolved descriptor per
 * dashboard in input order. The main constructor copies the base descriptor's fields and derives
 * the flags from the supplied roles and permissions. The @JsonCreator constructor sets only the
 * four final flags when reading stored JSON.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleAssignmentWithGlobalInfo;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Descriptor for a dashboard, enriched with information regarding the current user.
 */
@IndexValueClass(containedInBackup = true)
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	private static final long serialVersionUID = 1L;

	/** True if the current user (the requester) has write permissions on this dashboard */
	@JsonProperty("canWrite")
	private final boolean canWrite;

	/** True if this dashboard has at most one non-global role assignment */
	@JsonProperty("isPrivate")
	private final boolean isPrivate;

	/** True if the current user is the owner of this dashboard */
	@JsonProperty("isMine")
	private final boolean isMine;

	/** True if the current user (the requester) has edit_role permission on this dashboard */
	@JsonProperty("canEditRoles")
	private final boolean canEditRoles;

	/** True if this dashboard is a favorite of the current user. */
	@JsonProperty("isFavorite")
	public boolean isFavorite = false;

	public UserResolvedDashboardDescriptor(DashboardDescriptor descriptor, boolean isFavorite, String currentUser,
										   Set<RoleAssignmentWithGlobalInfo> roles, ServicePermissions permissions)
			throws StorageException {
		// Fields are copied one by one from the plain descriptor; the flags below depend on id
		// being set first.
		id = descriptor.id;
		comment = descriptor.comment;
		group = descriptor.group;
		this.isFavorite = isFavorite;
		name = descriptor.name;
		owner = descriptor.owner;
		setDescriptor(descriptor.getDescriptor());

		// Both permission checks use the dashboard id as the scope key, so they describe the
		// requester's rights on this specific dashboard.
		canWrite = permissions.hasBasicPermission(EBasicPermissionScope.DASHBOARDS, id.toString(),
				EBasicPermission.EDIT);
		canEditRoles = permissions.hasBasicPermission(EBasicPermissionScope.DASHBOARDS, id.toString(),
				EBasicPermission.EDIT_ROLES);
		// Global assignments are ignored. For example, one owner assignment plus one global
		// assignment counts 1 and is private, two user assignments count 2 and are not, and no
		// assignments count 0 and are private.
		isPrivate = roles.stream().filter(role -> !role.isGlobal).count() <= 1;
		// True only when exactly one non-global assignment gives the current user the owner role;
		// zero matches, or more than one, yields false.
		isMine = roles.stream().filter(role -> !role.isGlobal
				&& role.subjectType == ESubjectType.USER
				&& role.subjectId.equals(currentUser)
				&& role.roleName.equals(EBasicRole.OWNER.getReadableName())).count() == 1;
	}

	/**
	 * The base descriptor fields and isFavorite are not set by this constructor.
	 */
	@JsonCreator
	public UserResolvedDashboardDescriptor(@JsonProperty("canWrite") boolean canWrite,
										   @JsonProperty("isPrivate") boolean isPrivate,
										   @JsonProperty("canEditRoles") boolean canEditRoles,
										   @JsonProperty("isMine") boolean isMine) {
		this.canWrite = canWrite;
		this.isPrivate = isPrivate;
		this.canEditRoles = canEditRoles;
		this.isMine = isMine;
	}

	/**
	 * Bulk-resolves user-specific details.
	 */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> dashboards,
																	 Set<UUID> favorites,
																	 PermissionIndex permissionIndex,
																	 ServicePermissions permissions,
																	 String currentUser) throws StorageException {
		// The id strings serve both as the lookup keys and, by position, as the keys that pair
		// results back with their dashboards.
		List<String> dashboardIds = CollectionUtils.map(dashboards, dashboard -> dashboard.getId().toString());

		List<UserResolvedDashboardDescriptor> result = new ArrayList<>();
		// One batch query for all dashboards, rather than one query per dashboard.
		SetMap<String, RoleAssignmentWithGlobalInfo> rolesByDashboardId = permissionIndex
				.getBasicRoles(EBasicPermissionScope.DASHBOARDS, dashboardIds);

		for (int i = 0; i < dashboards.size(); i++) {
			// A dashboard with no assignments gets an empty set, which makes it private and not
			// owned by the current user.
			Set<RoleAssignmentWithGlobalInfo> roles = rolesByDashboardId
					.getCollectionOrEmpty(dashboardIds.get(i));

			// Favorite status is decided by checking the dashboard's id against the supplied
			// favorites set.
			result.add(new UserResolvedDashboardDescriptor(dashboards.get(i),
					favorites.contains(dashboards.get(i).id),
					currentUser, roles, permissions));
		}

		// The result has the same length and order as the input list.
		return result;
	}

	public boolean isCanWrite() {
		return canWrite;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public boolean isMine() {
		return isMine;
	}

	public boolean isCanEditRoles() {
		return canEditRoles;
	}

}
