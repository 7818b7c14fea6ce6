/*
 * Checks that RoleSchema refuses to rename a stored global or project role to a protected
 * administrator name: the call throws StorageException and the role stays readable under its old
 * name.
 */
package com.melnevo.core.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

/** Tests {@link RoleSchema}. */
class RoleSchemaTest {

	/** A stored role renamed to the protected administrator role is refused and keeps its name. */
	@Test
	void renameToAdministratorRoleKeepsRole() throws StorageException {
		RoleSchema schema = new RoleSchema();
		GlobalRole creator = new GlobalRole("Creator", "Creates projects.", EGlobalPermission.CREATE_PROJECTS);
		// Stores the role first, so that the later call has a role under "Creator" to rename.
		schema.setGlobalRole("", creator);
		// The first argument names the stored role, while the new role carries the protected name.
		assertThrows(StorageException.class, () -> schema.setGlobalRole("Creator",
				new GlobalRole("Instance Admin", "Creates projects.", EGlobalPermission.CREATE_PROJECTS)));
		// Reading the role back under its old name, equal to the original, shows that the refused
		// call changed nothing.
		assertEquals(creator, schema.getGlobalRole("Creator"));

		ProjectRole editor = new ProjectRole("Editor", "Edits options.", EProjectPermission.EDIT_PROJECT_OPTION);
		schema.setProjectRole("", editor);
		// The same refusal is checked for project roles, with their own protected name.
		assertThrows(StorageException.class, () -> schema.setProjectRole("Editor",
				new ProjectRole("Project Administrator", "Edits options.", EProjectPermission.EDIT_PROJECT_OPTION)));
		assertEquals(editor, schema.getProjectRole("Editor"));
	}
}
