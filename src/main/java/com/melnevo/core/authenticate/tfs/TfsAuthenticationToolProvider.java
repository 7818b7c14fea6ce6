package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.EmptyAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Provides the strategies for TFS / Azure DevOps collections, from which groups (with their members) are imported;
 * single users cannot be imported.
 */
public class TfsAuthenticationToolProvider implements IAuthenticationToolProvider {

	/** The global storage, needed to synchronize the groups of users. */
	private final @Nullable GlobalStorageSystem globalStorageSystem;

	/** The message broker, needed to synchronize the groups of users. */
	private final @Nullable IMessageBroker messageBroker;

	/** Constructor. */
	public TfsAuthenticationToolProvider(@Nullable GlobalStorageSystem globalStorageSystem,
			@Nullable IMessageBroker messageBroker) {
		this.globalStorageSystem = globalStorageSystem;
		this.messageBroker = messageBroker;
	}

	@Override
	public String getToolName() {
		return "Azure DevOps / TFS";
	}

	/** Returns the configured server. */
	private static NamedServer<TfsAuthorizationServerDescription> getServer(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = AuthenticationToolUtils.findServer(
				EAuthenticationTool.TFS, serverName, TfsAuthorizationServerDescription.class, optionIndex);
		if (server == null) {
			throw new BadRequestException("Unknown Azure DevOps / TFS server: " + serverName);
		}
		return server;
	}

	/** Returns the credentials of the server's account. */
	private static ExternalCredentials getCredentials(NamedServer<TfsAuthorizationServerDescription> server,
			ExternalAccountIndex accountIndex) throws StorageException, BadRequestException {
		try {
			return TfsAuthorizationUtils.getCredentials(server.getDescription(), accountIndex);
		} catch (AuthenticationToolServiceException e) {
			throw new BadRequestException(e.getMessage());
		}
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createUserImportStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		return new TfsUserImportStrategy(getServer(optionIndex, serverName));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createUserAutoCompletionStrategy(ServerOptionIndex optionIndex,
			String serverName) throws StorageException, BadRequestException {
		return new EmptyAutoCompletionStrategy<>(getServer(optionIndex, serverName));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		return new TfsGroupImportStrategy(server, getCredentials(server, credentialsIndex));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		return new TfsGroupSynchronizeStrategy(server, getCredentials(server, credentialsIndex));
	}

	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupAutoCompletionStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(optionIndex, serverName);
		ExternalCredentials credentials = getCredentials(server, credentialsIndex);
		return new AutoCompletionStrategyBase<>(server) {
			@Override
			protected List<String> getAutoCompletions(String toComplete, int limit)
					throws AuthenticationToolServiceException {
				String prefix = toComplete.toLowerCase();
				return TfsAuthorizationUtils.getAllGroupNames(credentials).stream()
						.filter(name -> name.toLowerCase().contains(prefix)).limit(limit).toList();
			}
		};
	}

	@Override
	public UserImportDelegateBase<?> createUserImportDelegate(ServerOptionIndex optionIndex, String serverName)
			throws StorageException, BadRequestException {
		return new TfsUserImportDelegate(getServer(optionIndex, serverName));
	}

	@Override
	public IUserGroupsSynchronizer createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		if (globalStorageSystem == null || messageBroker == null) {
			throw new AuthenticationToolException("Synchronizing the groups of users needs the storage.");
		}
		ServerOptionIndex optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		NamedServer<TfsAuthorizationServerDescription> server = AuthenticationToolUtils.findServer(
				EAuthenticationTool.TFS, serverName, TfsAuthorizationServerDescription.class, optionIndex);
		if (server == null) {
			throw new AuthenticationToolException("Unknown Azure DevOps / TFS server: " + serverName);
		}
		ExternalCredentials credentials = TfsAuthorizationUtils.getCredentials(server.getDescription(),
				globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class));
		return user -> synchronizeUserGroups(user, server, credentials);
	}

	/** Updates the user's memberships in the groups imported from the server according to the server. */
	private void synchronizeUserGroups(User user, NamedServer<TfsAuthorizationServerDescription> server,
			ExternalCredentials credentials) throws StorageException, AuthenticationToolException {
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		Set<String> remoteGroupIds = TfsAuthorizationUtils.getGroupsOfUser(credentials, server.getName(), user)
				.stream().map(UserGroup::getRemoteGroup).collect(Collectors.toSet());
		for (UserGroup group : groupIndex.getAllUserGroups().extractSecondList()) {
			if (!group.originatesFrom(EAuthenticationTool.TFS, server.getName())) {
				continue;
			}
			if (remoteGroupIds.contains(group.getRemoteGroup())) {
				UserGroupUtils.addUserToGroups(user, List.of(group.getName()), groupIndex);
			} else {
				UserGroupUtils.removeUserFromGroups(user, List.of(group.getName()), groupIndex);
			}
		}
		globalStorageSystem.openGlobalIndex(UserIndex.class).setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
	}
}
