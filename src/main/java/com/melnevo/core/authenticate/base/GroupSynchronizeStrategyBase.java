package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base for synchronization strategies of groups
 */
public abstract class GroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name of a group */
	public static final String GROUP_PARAMETER_NAME = "group";

	/** If this is the group parameter, all groups should be synced */
	public static final String ALL_GROUPS = "#ALL_GROUPS#";

	/** Creates the group import strategy on first use and returns the same instance afterwards. */
    private Supplier<GroupImportStrategyBase<ServerDescription>> groupImportStrategy = () -> {
        GroupImportStrategyBase<ServerDescription> strategy = createGroupImportStrategy(getServer());
        groupImportStrategy = () -> strategy;
        return strategy;
    };

	/**
	 * Constructor.
	 */
    public GroupSynchronizeStrategyBase(NamedServer<ServerDescription> server) {
        super(server);
    }


	/** {@inheritDoc} */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
			AnalysisProgressIndexBase progressIndex, ServicePermissions permissions, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException {

		String groupName = query.getStringParameter(GROUP_PARAMETER_NAME);

		// A group parameter selects one group; without it, or with the all-groups marker, every group
		// originating from this server is synchronized.
		if (groupName != null && !ALL_GROUPS.equals(groupName)) {
            String synchronizedGroup = singleGroupSynchronize(optionIndex, groupIndex, userIndex, groupName,
                    messageBroker);
			return Arrays.asList(synchronizedGroup);
		} else {
            return synchronizeAllGroups(optionIndex, groupIndex, userIndex, messageBroker);
		}
	}

    private String singleGroupSynchronize(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
            String groupName, IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException,
            StorageException {
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			// Only groups already present in the index can be synchronized; unknown names are
			// rejected.
			throw new BadRequestException("Group " + groupName + " not found!");
		}
        synchronizeGroup(optionIndex, groupIndex, userIndex, group, messageBroker);
		return group.getName();
	}

	/**
	 * Synchronizes all groups for the server this strategy is responsible for.
	 *
	 * @return The names of all groups that were synchronized.
	 */
	public List<String> synchronizeAllGroups(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
            UserIndex userIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
			BadRequestException, StorageException {
		List<String> synchronizedGroups = new ArrayList<>();

		List<UserGroup> groups = getGroupsForServer(groupIndex);
		// A failure for one group is logged and the loop goes on, so the result holds only the
		// groups that succeeded.
		for (UserGroup group : groups) {
			try {
                synchronizeGroup(optionIndex, groupIndex, userIndex, group, messageBroker);
				synchronizedGroups.add(group.getName());
			} catch (InternalServiceException e) {
				LOGGER.warn("Synchronizing group '" + group.getName() + "' failed.", e);
			}
		}
		return synchronizedGroups;
	}

	private List<UserGroup> getGroupsForServer(UserGroupIndex groupIndex) throws StorageException {
        // Only groups whose origin matches both this server's authentication tool and its name are
        // picked.
        return CollectionUtils.filter(groupIndex.getAllEntries().extractSecondList(),
                group -> group.originatesFrom(getServer().getDescription().getAuthenticationTool(), getServer().getName()));
	}

	/**
	 * Synchronizes a given group.
	 *
	 * @param groupIndex
	 *            used for persisting the synchronized group
	 */
	protected void synchronizeGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
            UserGroup group, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
			InternalServiceException, BadRequestException, StorageException {
        // A group gone from the server has its users removed and is not imported again.
        if (handleRemovedGroup(optionIndex, userIndex, group, messageBroker)) {
            return;
        }

		// Delete all group members before importing remote group listing because otherwise users that no longer belong
		// to a group would still be contained within the old group listing
		group.setUserNames(Collections.emptySet());

		// Reuses the import step without the existence check that blocks importing known groups.
		groupImportStrategy.get().importGroup(group, userIndex, groupIndex, optionIndex, messageBroker);
	}

    /**
     * Checks if a group does not exist anymore on the server and, if so, removes all users from it
     * 
     * @return true if the group does not exist and all users were removed
     */
    protected boolean handleRemovedGroup(ServerOptionIndex optionIndex, UserIndex userIndex, UserGroup group,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
        if (!groupExists(optionIndex, group)) {
            UserGroupUtils.removeAllUsersFromGroup(group, userIndex, messageBroker);
            return true;
        }
        return false;
    }

	/**
	 * Returns whether a given {@link UserGroup group} still exists on the server this strategy communicates with.
	 */
	protected abstract boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException, StorageException;

    protected abstract GroupImportStrategyBase<ServerDescription> createGroupImportStrategy(
            NamedServer<ServerDescription> server);
}
