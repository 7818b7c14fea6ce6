package com.melnevo.core.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.SecurityUtils;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.DefaultGlobalRoles;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/** Utility methods for users. */
public class UserUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name and initial password of the user created on a fresh instance. */
	public static final String DEFAULT_USER_NAME = "admin";

	/** The group whose members are administrators. */
	public static final String ADMINISTRATORS_GROUP_NAME = "Administrators";

	/** The authenticator of users whose password hash is stored in Melnevo. */
	private static final String HASHED_STORED_AUTHENTICATOR = "HashedStored";

	/** The authenticator of users that cannot log in. */
	private static final String DENY_ALL_AUTHENTICATOR = "DenyAll";

	private UserUtils() {
		// static utility
	}

	/**
	 * On an instance without users, creates the default user "admin" with the password "admin" as member of the
	 * group "Administrators", which gets the global role "Instance Admin". The administrator is warned as long as
	 * this password still works.
	 */
	public static void createDefaultUser(IndexLayer indexLayer) throws StorageException {
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		if (!userIndex.getAllUserNames().isEmpty()) {
			return;
		}

		IUserAuthenticator authenticator = AuthenticationManager.getInstance()
				.getAuthenticator(HASHED_STORED_AUTHENTICATOR);
		String authenticatorString = wipeAfterUse(DEFAULT_USER_NAME.toCharArray(),
				authenticator::generateNewAuthenticator);
		User user = new User(DEFAULT_USER_NAME, "Default", "Administrator", null, authenticatorString);

		UserGroup administrators = UserGroupUtils.getOrCreateUserGroup(globalStorageSystem,
				ADMINISTRATORS_GROUP_NAME);
		administrators.addUser(user);
		user.addGroup(administrators);
		globalStorageSystem.openGlobalIndex(UserGroupIndex.class).setGroup(administrators);
		PermissionUtils.assignGlobalRole(globalStorageSystem.openGlobalIndex(PermissionIndex.class), administrators,
				DefaultGlobalRoles.INSTANCE_ADMIN);
		userIndex.setUser(user, indexLayer.getMessageBroker());
		LOGGER.info("Created the default user '{}' in group '{}'.", DEFAULT_USER_NAME, ADMINISTRATORS_GROUP_NAME);
	}

	/** Creates a user that is not stored and cannot log in with a password. */
	public static User createTemporaryUser(String username, @Nullable String emailAddress) {
		return new User(username, null, null, emailAddress, DENY_ALL_AUTHENTICATOR);
	}

	/** Deletes the user: its group memberships, role assignments, sessions and access keys, and the user itself. */
	public static void deleteUser(User user, IndexLayer indexLayer, IMessageBroker messageBroker)
			throws StorageException {
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		UserGroupUtils.removeUserFromGroups(user, List.copyOf(user.getGroupIds()),
				globalStorageSystem.openGlobalIndex(UserGroupIndex.class));
		globalStorageSystem.openGlobalIndex(PermissionIndex.class).removeUserAssignments(user.getUsername());
		invalidateUserSession(user.getUsername(), globalStorageSystem.openGlobalIndex(SessionIndex.class),
				messageBroker);
		globalStorageSystem.openGlobalIndex(EncryptedAccessKeyIndex.class).removeAccessKey(user.getUsername());
		globalStorageSystem.openGlobalIndex(UserIndex.class).removeUser(user.getUsername(), messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
		AuditLogs.deleteUser(user.getUsername());
	}

	/** Ends all sessions of the user with the given name. */
	public static void invalidateUserSession(String username, SessionIndex sessionIndex, IMessageBroker messageBroker)
			throws StorageException {
		sessionIndex.removeSessionsOfUser(username, messageBroker);
	}

	/** Replaces the secret part of the user's authenticator string, so the user can be sent to clients. */
	public static User sanitizeUser(User user) {
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
		return user;
	}

	/**
	 * Hands the password as UTF-8 bytes to the consumer and overwrites both the characters and the bytes
	 * afterwards, so the password does not stay in memory.
	 */
	public static <R, E extends Exception> R wipeAfterUse(char[] password,
			FunctionWithException<byte[], R, E> passwordBytesConsumer) throws E {
		byte[] passwordBytes = SecurityUtils.asByteArray(password);
		Arrays.fill(password, '\0');
		try {
			return passwordBytesConsumer.apply(passwordBytes);
		} finally {
			Arrays.fill(passwordBytes, (byte) 0);
		}
	}
}
