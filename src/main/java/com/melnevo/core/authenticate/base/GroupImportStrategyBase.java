/*
 * Imports a group from an external authentication server into the local group index, together with
 * its members. performImport refuses names that are already stored, asks the subclass for the
 * remote group, makes the current user its owner, then calls importGroup. importGroup gets member
 * names per server from the subclass. It loads each member either through the user import
 * delegates configured on the server description or through the subclass's own updateOrImportUser.
 * Found users are linked to the group in both directions and saved; missing ones are logged and
 * skipped. GroupSynchronizeStrategyBase also calls importGroup directly, after emptying an
 * existing group's member list.
 */
package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base for import strategies of groups
 */
 public abstract class GroupImportStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends ImportStrategyBase<ServerDescription> {

	/**
	 * Used only to warn about group members that could not be found on any server.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 */
    public GroupImportStrategyBase(NamedServer<ServerDescription> server) {
        super(server);
    }

	/** {@inheritDoc} */
	@Override
    protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
            ServerOptionIndex optionIndex, ServicePermissions permissions, String groupName,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, ServiceException, StorageException {
		// Import never overwrites: a name already in the group index fails here, so updating
		// existing groups goes through importGroup via synchronization instead.
		if (groupIndex.getValue(groupName) != null) {
			throw new InternalServiceException(
					"Group '" + groupName + "' already exists. Cannot import existing groups!");
		}
		// The remote lookup runs before ownership is granted, so if findGroup throws, no
		// permission change is made.
		UserGroup group = findGroup(groupName);
		permissions.createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.GROUPS, groupName);
		return importGroup(group, userIndex, groupIndex, optionIndex, messageBroker);
	}

	/**
	 * Imports a group with all its users. Will associate all users with this group.
	 *
	 * @param group
	 *            the group to import
	 * @return The names of all users of this group that were imported
	 */
	public List<String> importGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
            ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
			InternalServiceException, BadRequestException, StorageException {
		String groupName = group.getName();
		// Members may live on servers other than the group's own, so names are grouped per server,
		// e.g. {A: [u1, u2], B: [u3]}.
		ListMap<NamedServer<ServerDescription>, String> serverToUsersMapping = getUsersInGroup(group, optionIndex);
		// Delegates are built once per call and shared by every server in the mapping.
		List<UserImportDelegateBase<?>> importDelegates = getUserImportDelegates(optionIndex);

		List<String> result = new ArrayList<>();
		for (NamedServer<ServerDescription> targetServer : serverToUsersMapping.getKeys()) {
			List<String> users = serverToUsersMapping.getCollection(targetServer);
            // Only users that were actually found are added, e.g. if u2 is missing from the
            // mapping above the result is [u1, u3].
            result.addAll(importUsersFromServer(targetServer, group, users, importDelegates, userIndex, optionIndex,
                    messageBroker));
		}

		// After a plain import performImport has ensured no entry exists, so this branch matters
		// when importGroup is called for an already stored group. It runs after all members were
		// added, so the comparison sees the complete new membership.
		UserGroup oldGroup = groupIndex.getValue(groupName);
		if (oldGroup != null) {
			UserGroupUtils.updateGroupMembership(oldGroup, group, userIndex, messageBroker);
		}

		// The group is stored last, so an exception earlier leaves its index entry untouched,
		// although users saved in the loop stay saved.
		groupIndex.setGroup(group);
		return result;
	}

	/**
	 * Returns the requested names of the members that were found; targetServer is used only when
	 * no delegates are configured.
	 */
	private List<String> importUsersFromServer(NamedServer<ServerDescription> targetServer, UserGroup group,
			List<String> users, List<UserImportDelegateBase<?>> importDelegates, UserIndex userIndex,
            ServerOptionIndex optionIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException,
            StorageException {
		ArrayList<String> result = new ArrayList<>();
		for (String userName : users) {
			Optional<User> user;
			// Delegates fully replace the per-server lookup: when any delegate exists,
			// updateOrImportUser of this class is never called, even if every delegate misses.
			if (!importDelegates.isEmpty()) {
                user = getUserFromDelegates(userIndex, optionIndex, importDelegates, userName, messageBroker);
			} else {
                user = updateOrImportUser(userName, targetServer, userIndex, optionIndex, messageBroker);
			}
			// A member listed by the server but not found as a user is logged and left out of both
			// the group and the result.
			if (!user.isPresent()) {
				LOGGER.warn("Tried synchronizing group member '" + userName + "' found in group '" + group.getName()
						+ "', but did not find the actual user on the server.");
				continue;
			}
			// Links are set on both sides before the user is saved, so the stored user already
			// carries the group.
			user.get().addGroup(group);
			group.addUser(user.get());
			userIndex.setUser(user.get(), messageBroker);
			// Records the name as requested, not the name held by the returned user.
			result.add(userName);
		}
		return result;
	}

    /**
     * Tries the delegates in configured order and returns the first hit, e.g. for [D1, D2] where
     * D1 finds nothing and D2 finds the user, D2's user is returned; empty only if all miss.
     */
    private static Optional<User> getUserFromDelegates(UserIndex userIndex, ServerOptionIndex optionIndex,
            List<UserImportDelegateBase<?>> importDelegates, String userName, IMessageBroker messageBroker)
            throws AuthenticationToolServiceException, StorageException {
		for (UserImportDelegateBase<?> delegate : importDelegates) {
			Optional<User> user = delegate.updateOrImportUser(userName, userIndex, optionIndex, messageBroker);
			if (user.isPresent()) {
				return user;
			}
		}
		return Optional.empty();
	}

    /**
     * Creates one delegate per (authentication tool, server name) pair of this server's
     * description, through the provider registered for that tool.
     */
    private List<UserImportDelegateBase<?>> getUserImportDelegates(ServerOptionIndex optionIndex)
            throws BadRequestException, StorageException {
        PairList<EAuthenticationTool, String> userDelegateServers = getServer().getDescription()
                .getUserDelegateServers();

		if (userDelegateServers.isEmpty()) {
			// No delegates means importUsersFromServer falls back to this class's
			// updateOrImportUser.
			return CollectionUtils.emptyList();
		}

		ArrayList<UserImportDelegateBase<?>> result = new ArrayList<>();
		for (int i = 0; i < userDelegateServers.size(); i++) {
			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils
					.getProvider(userDelegateServers.getFirst(i));
			UserImportDelegateBase<?> delegate = toolProvider.createUserImportDelegate(optionIndex,
					userDelegateServers.getSecond(i));
			result.add(delegate);
		}
		return result;
	}

    /**
     * Looks up the named group on the remote server; must throw rather than return a group that
     * does not exist.
     */
    protected abstract UserGroup findGroup(String groupName)
            throws AuthenticationToolServiceException, InternalServiceException;

    protected abstract Optional<User> updateOrImportUser(String userName,
            NamedServer<ServerDescription> targetServer, UserIndex userIndex, ServerOptionIndex optionIndex,
            IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException;

    /**
     * Maps each server to the names of the group's members found there; the key order decides the
     * import order.
     */
    protected abstract ListMap<NamedServer<ServerDescription>, String> getUsersInGroup(UserGroup group,
            ServerOptionIndex optionIndex)
            throws AuthenticationToolServiceException, InternalServiceException, StorageException;

	/** {@inheritDoc} */
	@Override
	protected String getUserOrGroup() {
		// Also the query parameter that ImportStrategyBase requires for the group name.
		return "group";
	}
}
