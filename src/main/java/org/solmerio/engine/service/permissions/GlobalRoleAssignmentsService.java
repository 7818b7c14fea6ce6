/*
 * Reads and changes the global role assignments of a subject, which is identified by an ID and a
 * subject type given as text. The read path parses the type case-insensitively and validates the
 * request through checkRequest. It then returns the role schema's global roles paired with the
 * roles the global PermissionIndex assigns to that subject. The write path validates a RoleChange
 * and passes it to a new permission modifier. Both endpoints are guarded by the EDIT_GLOBAL_ROLES
 * global permission annotation.
 */
package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.data.GlobalRolesWithAssignments;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.ESubjectType;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service to work with global role assignments.
 */
@Path("api/roles/global-role-assignments")
public class GlobalRoleAssignmentsService extends ApiBase {

	/** Returns the global and globally assigned roles, and the roles that can be assigned globally */
	@GET
	@Path("{subject}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Get global roles with assignments", description = "Returns global and globally assigned roles with possible roles to assign.", tags = { "Permission" })
	public GlobalRolesWithAssignments getGlobalRolesWithAssignments(
			@Parameter(description = "The id of the subject.") @PathParam("subject") String subjectId,
			@Parameter(description = "The ESubjectType of the subject.") @QueryParam("subject-type") String type) throws StorageException, BadRequestException {
		// A null result for unmatched text is not handled here; checkRequest rejects it before the
		// value is used for any lookup.
		ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(ESubjectType.class, type);
		// The index is opened before checkRequest runs, so it is opened even for requests that are
		// then rejected.
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// The raw type text is passed alongside the parsed value so the error message can echo
		// what the caller sent.
		checkRequest(type, subjectType, subjectId);
		return new GlobalRolesWithAssignments(permissionIndex.getRoleSchema().getGlobalRoles(),
				permissionIndex.getGlobalRoles(subjectType, subjectId));
	}

	/**
	 * Processes the POST request and updates the global role assignments according to the {@link RoleChange}.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply role change for global role assignments", description = "Updates the role assignments with the given changes.", tags = { "Permission" })
	public void postGlobalRoleWithAssignments(@RequestBody(required = true) RoleChange roleChange)
			throws StorageException {
		PermissionUtils.checkRoleChange(roleChange);

		getPermissions().createPermissionModifier()
				.changeGlobalRoleAssignments(roleChange);
	}

	/** Checks whether this is a valid request */
	private void checkRequest(String subjectTypeName, ESubjectType subjectType, String subjectId)
			throws StorageException {
		// The empty subject ID is tested first. A request with both an empty ID and an unknown
		// type therefore reports the ID problem.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException("Query target must be the user, group name or public project ID.");
		}

		// The error lists every ESubjectType constant via Arrays.toString, so the message follows
		// the enum if its constants change.
		if (subjectType == null) {
			throw new BadRequestException(
					"Unknown subject type " + subjectTypeName + ". Must be one of " + Arrays.toString(ESubjectType.values()));
		}

		// Permission on the target subject is checked before the subject's existence is validated.
		// Both calls rely on subjectType being non-null, which the check above guarantees.
		PermissionUtils.checkViewOrReadPermissionScopeForTargetSubject(getPermissions(), subjectType, subjectId);
		// The three indexes are passed as suppliers, so each one is opened only if
		// validateSubjectTypeAndId invokes it.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class),
				() -> openGlobalIndex(UserGroupIndex.class),
				() -> openGlobalIndex(ProjectIndex.class));
	}
}
