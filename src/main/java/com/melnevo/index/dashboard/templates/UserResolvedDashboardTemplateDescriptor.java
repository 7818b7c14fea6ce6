/*
 * Builds a per-user view of a dashboard template. The constructor copies the template's id, name,
 * description and descriptor. It then adds whether the given service permissions allow editing it,
 * and its owner as found in the permission index and resolved to a user. resolveUsers runs that
 * constructor for each template in a list, and storage failures are passed on to the caller.
 */
package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.user.User;
import com.melnevo.index.user.UserAliasLookup;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	/** Same as super. */
	private static final long serialVersionUID = 1L;

	/** Resolved owner of the template, if any. */
	@JsonProperty("resolvedOwner")
	private final @Nullable User resolvedOwner;

	/** {@code true} if the user may edit the dashboard template, {@code false} otherwise */
	@JsonProperty("canEdit")
	private final boolean canEdit;

	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor template,
			UserAliasLookup userAliasLookup, PermissionIndex permissionIndex, ServicePermissions permissions) throws StorageException {
		// The id must be copied first, because the edit check and the owner lookup below both key
		// on id.toString().
		this.id = template.getId();
		this.description = template.description;
		this.name = template.name;
		this.setDescriptor(template.getDescriptor());

		this.canEdit = permissions.hasBasicPermission(EBasicPermissionScope.DASHBOARD_TEMPLATES, id.toString(),
				EBasicPermission.EDIT);
		// The owner is the subject of the first role on this template that is not global, has a
		// user as its subject and is named like the owner role. Group or global owner roles are
		// skipped, and the owner is null when no role matches.
		this.owner = permissionIndex
				.getBasicRoles(EBasicPermissionScope.DASHBOARD_TEMPLATES, id.toString())
				.stream().filter(x -> !x.isGlobal && x.subjectType == ESubjectType.USER
						&& x.roleName.equals(EBasicRole.OWNER.getReadableName()))
				.map(r -> r.subjectId).findFirst().orElse(null);
		// Runs even when no owner was found, so owner may be null here.
		this.resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
	}

	/**
	 * Converts a list of dashboard template descriptors to their user resolved
	 * version.
	 */
	public static List<UserResolvedDashboardTemplateDescriptor> resolveUsers(
			List<? extends DashboardTemplateDescriptor> templates, UserAliasLookup userAliasLookup, PermissionIndex permissionIndex, ServicePermissions permissions) throws StorageException{
		// Builds one resolved descriptor per input template, using the same lookup, index and
		// permissions for all of them.
		return CollectionUtils.mapWithException(templates,
				template -> new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup, permissionIndex, permissions));
	}
}
