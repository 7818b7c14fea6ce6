/*
 * Removes the non-global basic role assignments for one selector, but only for option names mapped
 * to a permission scope. Unmapped option names return early. Otherwise the current basic roles are
 * read from the global PermissionIndex, the non-global ones are collected, and they are written
 * back as a single RoleChange that only removes. The class is static-only, and its constructor
 * throws.
 */
package com.melnevo.service.permissions;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.RoleAssignment;
import com.melnevo.core.permissions.RoleAssignmentWithGlobalInfo;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Removes permission assignments on multiple-option instance option ids.
 */
public final class MultiOptionInstanceRoleCleanup {

	/**
	 * This map has a single entry, so every other option name makes removeRoleAssignments do
	 * nothing.
	 */
	private static final Map<String, EBasicPermissionScope> SCOPES_BY_OPTION_ID = Map
			.of("sap.abap.system", EBasicPermissionScope.SAP_CONNECTIONS);

	/**
	 * Removes all role assignments of non-global roles for a given option id in the {@link PermissionIndex}.
	 */
	public static void removeRoleAssignments(IndexLayer indexLayer, String optionName, String selector)
			throws StorageException {
		EBasicPermissionScope permissionScope = getPermissionScope(optionName);
		// The method returns before the index is opened, so an unmapped option neither reads nor
		// writes anything.
		if (permissionScope == null) {
			return;
		}

		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);

		// Using a set means each assignment appears in the change only once, even if the index
		// reports it more than once.
		Set<RoleAssignment> removals = new HashSet<>();
		for (RoleAssignmentWithGlobalInfo role : permissionIndex.getBasicRoles(permissionScope, selector)) {
			// Global roles stay untouched. For example, with role A global and role B not, only B
			// is queued for removal.
			if (!role.isGlobal) {
				removals.add(new RoleAssignment(role.subjectType, role.subjectId, role.roleName));
			}
		}

		// When every role is global or none exists, no change is submitted at all.
		if (!removals.isEmpty()) {
			// The first set passed is empty, so this change only removes the collected
			// assignments.
			permissionIndex.changeBasicRoleAssignments(permissionScope, selector, new RoleChange(Set.of(), removals));
		}
	}

	private static @Nullable EBasicPermissionScope getPermissionScope(String optionName) {
		// A null option name throws NullPointerException here, because maps built with Map.of
		// reject null lookups.
		return SCOPES_BY_OPTION_ID.get(optionName);
	}

	private MultiOptionInstanceRoleCleanup() {
		// The constructor throws, so even reflective instantiation fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
