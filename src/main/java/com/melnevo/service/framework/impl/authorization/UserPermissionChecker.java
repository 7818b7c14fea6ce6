package com.melnevo.service.framework.impl.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authorization.RequiresUserPermission;

import jakarta.ws.rs.NotFoundException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

class UserPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresUserPermission> {

	public UserPermissionChecker() {
		super(RequiresUserPermission.class);
	}

	@Override
	protected void checkPermission(RequiresUserPermission userPermission) throws StorageException {
		String userPathParameterName = userPermission.entityPathParameter();
		// Only a path parameter is allowed here; the query name is fixed empty. A comma separated list
		// names several users.
		List<String> userNames = getPathOrQueryParameters(userPathParameterName, "").stream()
				.flatMap(names -> Arrays.stream(names.split(","))).toList();

		EBasicPermission[] permissions = userPermission.value();

		for (String userName : userNames) {
			for (EBasicPermission permission : permissions) {
				checkUserPermission(userName, permission);
			}
		}
	}

	private void checkUserPermission(String userName, EBasicPermission permission) throws StorageException {
		// Only VIEW and EDIT on oneself bypass the permission check, other permissions still go
		// through it.
		if (serviceInfo.getUser().getUsername().equals(userName) && EnumSet
				.of(EBasicPermission.VIEW, EBasicPermission.EDIT).contains(permission)) {
			// Users are always allowed to view and edit their own data
			return;
		}

		// Existence is checked before permissions, so an unknown user gives 404 rather than 403.
		checkUserExists(userName);
		serviceInfo.getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, permission);
	}

	private void checkUserExists(String userName) throws StorageException {
		UserIndex userIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		if (userIndex.getUser(userName) == null) {
			throw new NotFoundException("User " + userName + " doesn't exist!");
		}
	}
}
