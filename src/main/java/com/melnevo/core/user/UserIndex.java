package com.melnevo.core.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.permissions.PermissionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Index of all users, by user name. */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
@IndexWithCache(LdapUsernameForAppleDirectoryServicesIDCache.class)
public class UserIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "users";

	/** Matches characters that must not occur in user names, since user names are used in URLs and paths. */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[/\\\\:?#%]");

	/** The name of the authenticator of users that cannot log in. */
	private static final String DENY_ALL_AUTHENTICATOR = "DenyAll";

	/** The users by name, in the partition "users". */
	private final LastChangeTrackingValueIndex<User> delegate;

	/** Maps the Apple directory services ids of users to their names. */
	private final SynchronizedCacheAccess<LdapUsernameForAppleDirectoryServicesIDCache> uidNumberCacheAccess;

	/** Constructor. */
	public UserIndex(IStore store,
			SynchronizedCacheAccess<LdapUsernameForAppleDirectoryServicesIDCache> uidNumberCacheAccess) {
		delegate = new LastChangeTrackingValueIndex<>(new DelegatingPartitionStore(store, INDEX_NAME));
		this.uidNumberCacheAccess = uidNumberCacheAccess;
	}

	/** Returns the user with the given name, or {@code null} if there is none. */
	public @Nullable User getUser(String username) throws StorageException {
		return delegate.getValue(username);
	}

	/** Returns the user with the given name, or {@code null} if there is none. */
	public @Nullable User getValue(String username) throws StorageException {
		return getUser(username);
	}

	/** Returns the users with the given names that exist, in the order of the names. */
	public List<User> getUsers(List<String> usernames) throws StorageException {
		List<User> users = new ArrayList<>();
		for (User user : delegate.getValues(usernames)) {
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	/** Returns the user with the given name, or a temporary user of that name if there is none. */
	public User getUserOrTemporaryUser(String username) throws StorageException {
		User user = getUser(username);
		if (user == null) {
			return UserUtils.createTemporaryUser(username, null);
		}
		return user;
	}

	/** Returns the user whose Apple directory services id is the given one. */
	public Optional<User> getUserForUidNumber(String uidNumber) throws StorageException {
		Optional<String> username = uidNumberCacheAccess.getOrUpdate(cache -> {
			if (cache.isEmpty()) {
				for (User user : getAllUsers()) {
					cache.setMapping(user);
				}
			}
			return cache.getUsernameForUidNumber(uidNumber);
		});
		if (username.isEmpty()) {
			return Optional.empty();
		}
		return Optional.ofNullable(getUser(username.get()));
	}

	/** Returns all users. */
	public List<User> getAllUsers() throws StorageException {
		return delegate.getAllEntries().extractSecondList();
	}

	/** Returns all users by name. */
	public PairList<String, User> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the names of all users. */
	public List<String> getAllUserNames() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Returns the names of the technical users, i.e. of users that only log in with access keys. */
	public List<String> getTechnicalUserNames() throws StorageException {
		return getAllUsers().stream().filter(AuthenticationManager::isTechnicalUser).map(User::getUsername).toList();
	}

	/** Returns the number of users that may log in. */
	public int getEnabledUserCount() throws StorageException {
		return (int) getAllUsers().stream()
				.filter(user -> !Objects.equals(DENY_ALL_AUTHENTICATOR, user.getAuthenticator())).count();
	}

	/** Returns the time of the last change of the index, or 0 if it was never changed. */
	public long getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp().orElse(0);
	}

	/** Stores the user, replacing a user of the same name. */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		delegate.setValue(user.getUsername(), user);
		invalidateCaches(messageBroker);
	}

	/** Stores the users, replacing users of the same names. */
	public void setUsers(List<User> users, IMessageBroker messageBroker) throws StorageException {
		delegate.setValues(PairList.generate(users, User::getUsername, user -> user));
		invalidateCaches(messageBroker);
	}

	/** Removes the user with the given name. */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		delegate.removeValue(username);
		invalidateCaches(messageBroker);
	}

	/**
	 * Runs the computation while holding the update lock of the given user name, so that concurrent lookups and
	 * creations of the same user do not interfere.
	 */
	public User computeWithUserUpdateLock(String username,
			SupplierWithException<User, StorageException> computation) throws StorageException {
		return delegate.computeLocked("user-update:" + username, computation);
	}

	/** Invalidates the caches that depend on the users. */
	private void invalidateCaches(IMessageBroker messageBroker) {
		uidNumberCacheAccess.invalidate("Users changed");
		PermissionCache.invalidate(messageBroker, "Users changed");
	}
}
