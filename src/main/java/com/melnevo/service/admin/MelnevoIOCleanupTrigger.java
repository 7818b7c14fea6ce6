/*
 * Empties and deletes the global user groups that one project has for each role in the MelnevoIO
 * project role list. The job parameter carries the project ID. Each group name is built from that
 * ID, a hyphen and the role's readable name. The group is fetched or created, all its users are
 * removed, and then the group is dropped from the group index.
 */
package com.melnevo.service.admin;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.permissions.DefaultProjectRoles;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Job that removes all users from the MelnevoIO project role groups of a
 * project and deletes these groups.
 */
public class MelnevoIOCleanupTrigger extends MaintenanceTriggerBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws StorageException {
		String deleteProjectId = jobDescriptor.getParameter();

		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		UserGroupIndex userGroupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);

		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			String groupName = StringUtils.addSuffix(deleteProjectId, "-", role.getReadableName());
			// Because the group is fetched or created, a role whose group never existed needs no
			// null check here.
			UserGroupUtils.removeAllUsersFromGroup(
					UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(), groupName), userIndex,
					userGroupIndex, indexLayer.getMessageBroker());
			userGroupIndex.removeGroup(groupName);
		}
	}

}
