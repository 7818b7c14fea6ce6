/*
 * Runs one manual synchronization job for a TFS / Azure DevOps server named in the job parameter.
 * It resolves the server's configuration and credentials, then either synchronizes every imported
 * group of that server or refreshes a single group. A single group is emptied locally when it no
 * longer exists remotely, and otherwise is re-imported. The job logs and stops only when the
 * server is unknown.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Synchronizes the groups imported from a TFS / Azure DevOps collection, as requested by a user. The job parameter is
 * {@code <server name>:<group name>}, where the group name may be {@link GroupSynchronizeStrategyBase#ALL_GROUPS}.
 */
public class TfsAuthorizationSynchronizeTriggerManual extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		String parameter = jobDescriptor.getParameter();
		// The split is at the last delimiter, so the server name may contain the delimiter and the
		// group name may not. Without any delimiter the index is -1 and the substring call throws.
		int separator = parameter.lastIndexOf(AsynchronousGroupSynchronizeStrategyBase.DELIMITER);
		String serverName = parameter.substring(0, separator);
		String groupName = parameter.substring(separator + 1);
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		NamedServer<TfsAuthorizationServerDescription> server = AuthenticationToolUtils.findServer(
				EAuthenticationTool.TFS, serverName, TfsAuthorizationServerDescription.class, optionIndex);
		if (server == null) {
			LOGGER.warn("Cannot synchronize groups of unknown Azure DevOps / TFS server {}", serverName);
			return;
		}
		// A missing external account throws here and fails the job.
		ExternalCredentials credentials = TfsAuthorizationUtils.getCredentials(server.getDescription(),
				indexLayer.openGlobalIndex(ExternalAccountIndex.class));
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		if (GroupSynchronizeStrategyBase.ALL_GROUPS.equals(groupName)) {
			new TfsGroupSynchronizeStrategy(server, credentials).synchronizeAllGroups(optionIndex, groupIndex,
					userIndex, messageBroker);
			return;
		}
		UserGroup group = groupIndex.getUserGroup(groupName);
		// A group name with no local group ends the job without any action.
		if (group == null) {
			return;
		}
		// The group was deleted on the server, so its local members are dropped instead of being
		// imported.
		if (TfsAuthorizationUtils.findGroupById(credentials, group) == null) {
			UserGroupUtils.removeAllUsersFromGroup(group, userIndex, groupIndex, messageBroker);
			return;
		}
		// The import starts from an empty member set.
		group.setUserNames(Set.of());
		new TfsGroupImportStrategy(server, credentials).importGroup(group, userIndex, groupIndex, optionIndex,
				messageBroker);
	}
}
