/*
 * Runs a user-requested synchronization of the groups imported from one LDAP server, driven by the
 * job parameter. An unknown server is logged and skipped. The ALL_GROUPS marker hands everything
 * to LDAPGroupSynchronizeStrategy. A single group is either emptied, if its remote group no longer
 * exists on the server, or cleared and imported again.
 */
package com.melnevo.core.authenticate.ldap;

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
 * Synchronizes the groups imported from an LDAP server, as requested by a user. The job parameter is
 * {@code <server name>:<group name>}, where the group name may be {@link GroupSynchronizeStrategyBase#ALL_GROUPS}.
 */
public class LDAPSynchronizeTriggerManual extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		String parameter = jobDescriptor.getParameter();
		// Splits at the last delimiter, so a server name may contain the delimiter but the group
		// name may not. With delimiter D, the parameter xDyDz gives server xDy and group z; the
		// parameter must contain the delimiter.
		int separator = parameter.lastIndexOf(AsynchronousGroupSynchronizeStrategyBase.DELIMITER);
		String serverName = parameter.substring(0, separator);
		String groupName = parameter.substring(separator + 1);
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		NamedServer<LDAPServerDescription> server = AuthenticationToolUtils.findServer(EAuthenticationTool.LDAP,
				serverName, LDAPServerDescription.class, optionIndex);
		if (server == null) {
			LOGGER.warn("Cannot synchronize groups of unknown LDAP server {}", serverName);
			return;
		}
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		LDAPGroupSynchronizeStrategy strategy = new LDAPGroupSynchronizeStrategy(server);
		if (GroupSynchronizeStrategyBase.ALL_GROUPS.equals(groupName)) {
			strategy.synchronizeAllGroups(optionIndex, groupIndex, userIndex, messageBroker);
			return;
		}
		UserGroup group = groupIndex.getUserGroup(groupName);
		// An unknown local group name ends the job without any log entry.
		if (group == null) {
			return;
		}
		// When the remote group no longer exists, all users are removed from the local group and
		// no import is attempted.
		if (!LDAPUtils.groupExists(group.getRemoteGroup(), server.getDescription(), optionIndex)) {
			UserGroupUtils.removeAllUsersFromGroup(group, userIndex, groupIndex, messageBroker);
			return;
		}
		// The member list is cleared first, so the import starts from an empty group instead of
		// adding to the old members.
		group.setUserNames(Set.of());
		new LDAPGroupImportStrategy(server).importGroup(group, userIndex, groupIndex, optionIndex, messageBroker);
	}
}
