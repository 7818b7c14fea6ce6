/*
 * Enforces a project-permission annotation on every project named in the path parameter
 * PROJECT_PATH_PARAMETER. Each non-empty value is converted to a project id, and every listed
 * permission is checked on it. When a check is refused with 403, the project index is consulted:
 * an unknown project yields 404 instead, and a known one rethrows the original 403.
 */
package com.melnevo.service.framework.impl.authorization;

import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class ProjectPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresProjectPermission> {

	public static final String PROJECT_PATH_PARAMETER = "project";

	ProjectPermissionChecker() {
		super(RequiresProjectPermission.class);
	}

	@Override
	protected void checkPermission(RequiresProjectPermission projectPermission) throws StorageException {
		// The query name is empty, so only the path parameter is read, and an endpoint that lacks
		// it fails with 500.
		List<String> projects = getPathOrQueryParameters(PROJECT_PATH_PARAMETER, "");
		EProjectPermission[] permissions = projectPermission.value();

		// Empty values are dropped before conversion, so a blank project segment is never checked.
		List<IProjectId> projectIds = CollectionUtils
				.filterAndMap(projects, project -> !StringUtils.isEmpty(project), ProjectIdBase::convert);
		for (IProjectId project : projectIds) {
			for (EProjectPermission permission : permissions) {
				checkPermissionForProject(project, permission);
			}
		}
	}

	private void checkPermissionForProject(IProjectId project, EProjectPermission permission) throws StorageException {
		try {
			serviceInfo.getPermissions().checkProjectPermission(project, permission);
		} catch (ForbiddenException e) {
			ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
			if (projectIndex.tryResolveProject(project).isEmpty()) {
				throw new NotFoundException("Project " + project + " doesn't exist or you don\u2019t have the necessary permissions!", e);
			} else {
				throw e;
			}
		}
	}
}
