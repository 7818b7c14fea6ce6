package com.melnevo.index.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserInfo;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Finds users by name and email. Especially, it supports looking for {@link User} additional possible usernames. The
 * {@link User#getAliases()} are a way of supporting additional possible usernames with which users could have
 * committed, e.g. old / short usernames / SVN usernames for a user, where the SVN username and email do match those in
 * AD.
 */
public class UserAliasLookup {

	/** Delimiters that are allowed to be used between first and last name to form a full name */
	private static final Set<String> VALID_DELIMITERS = Set.of(" ", ", ", ".");

	/** Potential suffixes that are usually found after the first and last name */
	private static final SortedSet<String> KNOWN_SUFFIXES =
			Collections.synchronizedSortedSet(new TreeSet<>(Comparator.comparing(String::length).reversed()));

	private final Map<String, User> allUsers = new HashMap<>();
	private final Map<String, User> aliasLookup = new HashMap<>();
	private final Map<String, User> fullNameLookup = new HashMap<>();
	private final Map<String, User> eMailLookup = new HashMap<>();
	private final long lastUserIndexChangeTimestamp;
	/**
	 * Shared cache across callers; only read and replaced inside the synchronized createInstance
	 * methods, while getCacheTimestamp reads it without locking.
	 */
	private static @Nullable UserAliasLookup instanceWithLastChangeTimestamp = null;

	/** Constructor used for testing. */
	@VisibleForTesting
	public UserAliasLookup(List<User> users, long lastUserIndexChangeTimestamp) {
		users.forEach(this::addUser);
		this.lastUserIndexChangeTimestamp = lastUserIndexChangeTimestamp;
	}

	/**
	 * Creates a new {@link UserAliasLookup} instance that is updated only if the {@link UserIndex} was changed.
	 */
	public static synchronized UserAliasLookup createInstance(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		return createInstance(userIndex);
	}

	/**
	 * Creates a new {@link UserAliasLookup} instance that is updated only if the {@link UserIndex} was changed.
	 */
	public static synchronized @NonNull UserAliasLookup createInstance(UserIndex userIndex) throws StorageException {
		long lastChangeTimestamp = userIndex.getLastChangeTimestamp();
		// Rebuilt only when the index timestamp strictly increases; an equal or older timestamp
		// reuses the cached instance, so changes that keep the timestamp are not picked up.
		if (instanceWithLastChangeTimestamp == null
				|| lastChangeTimestamp > instanceWithLastChangeTimestamp.lastUserIndexChangeTimestamp) {
			instanceWithLastChangeTimestamp = new UserAliasLookup(userIndex.getAllUsers(), lastChangeTimestamp);
		}
		return instanceWithLastChangeTimestamp;
	}

	/**
	 * Resolves a user that might be the author of the {@link IRepositoryLogEntry}.
	 */
	public Optional<User> resolveAuthorOf(IRepositoryLogEntry repositoryLogEntry) {
		// Email is tried first; the author name is consulted only when the email is null or
		// resolves to nobody.
		return resolveUser(repositoryLogEntry.getEmail()).or(() -> resolveUser(repositoryLogEntry.getAuthor()));
	}

	/**
	 * Look for a user by username, email, configured user aliases or full name. Never returns {@code null}.
	 */
	public Optional<User> resolveUser(@Nullable String value) {
		if (value == null) {
			return Optional.empty();
		}

		// The authenticator is sanitized on every successful lookup, mutating the shared cached
		// User object in place.
		return resolveUserUnsanitized(value).map(UserAliasLookup::sanitizeAuthenticatorAndGetUser);
	}

	/**
	 * Looks for a user by username, email, configured user aliases or full name, like {@link #resolveUser(String)},
	 * but returns {@code null} if there is none.
	 */
	public @Nullable User resolveUserAndSanitize(@Nullable String aliasUsernameOrFullname) {
		return resolveUser(aliasUsernameOrFullname).orElse(null);
	}

	private Optional<User> resolveUserUnsanitized(String value) {
		// Search exact key matches first before trying heuristics
		Optional<User> user = resolveAliasToUser(value);
		if (user.isPresent()) {
			return user;
		}

		String normalizedAliasUsernameOrFullname = normalizeUsername(value);
		if (fullNameLookup.containsKey(normalizedAliasUsernameOrFullname)) {
			return Optional.of(fullNameLookup.get(normalizedAliasUsernameOrFullname));
		}

		if (eMailLookup.containsKey(normalizedAliasUsernameOrFullname)) {
			return Optional.of(eMailLookup.get(normalizedAliasUsernameOrFullname));
		}

		// There was no exact match so search for suffixes
		return resolveUserFullnameWithSuffix(normalizedAliasUsernameOrFullname);
	}

	/**
	 * Sanitizes the authenticator of the given (possibly previously stored) user in memory and returns the user.
	 */
	private static User sanitizeAuthenticatorAndGetUser(User user) {
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
		return user;
	}

	/**
	 * Returns the cache timestamp if it has been loaded.
	 */
	@VisibleForTesting
	public static @Nullable Long getCacheTimestamp() {
		if (instanceWithLastChangeTimestamp == null) {
			return null;
		} else {
			return instanceWithLastChangeTimestamp.lastUserIndexChangeTimestamp;
		}
	}

	private Optional<User> resolveUserFullnameWithSuffix(String normalizedAliasUsernameOrFullname) {
		Pair<String, String> searchNameAndSuffix = identifySuffix(normalizedAliasUsernameOrFullname);

		String currentSearchName = searchNameAndSuffix.getFirst();
		StringBuilder currentSuffix = new StringBuilder(searchNameAndSuffix.getSecond());
		// Fast path for a suffix learned earlier. Example: "jane doe (ext)" with known suffix "
		// (ext)" looks up "jane doe" directly.
		if (KNOWN_SUFFIXES.contains(currentSuffix.toString())) {
			User lookedUpUser = fullNameLookup.get(currentSearchName);
			if (lookedUpUser != null) {
				return Optional.of(fullNameLookup.get(currentSearchName));
			}
		}

		// Peels words off the end one at a time, growing the suffix. Example: "jane doe foo bar"
		// tries "jane doe foo", then "jane doe", and on a hit records "foo bar" style suffix for
		// later calls. The loop stops once splitAtLast yields an empty tail.
		while (!searchNameAndSuffix.getSecond().isEmpty()) {
			if (fullNameLookup.containsKey(currentSearchName)) {
				// KNOWN_SUFFIXES is static and shared by all instances, so learned suffixes
				// persist across rebuilt lookups; it is ordered longest first so identifySuffix
				// strips the longest match.
				KNOWN_SUFFIXES.add(currentSuffix.toString());
				return Optional.of(fullNameLookup.get(currentSearchName));
			}
			searchNameAndSuffix = StringUtils.splitAtLast(currentSearchName, ' ');
			currentSearchName = searchNameAndSuffix.getFirst();
			currentSuffix.insert(0, searchNameAndSuffix.getSecond() + " ");
		}

		return Optional.empty();
	}

	private static Pair<String, String> identifySuffix(String normalizedAliasUsernameOrFullname) {
		// the synchronized set must be locked while it is iterated, as other threads learn suffixes meanwhile
		synchronized (KNOWN_SUFFIXES) {
			for (String knownSuffix : KNOWN_SUFFIXES) {
				if (normalizedAliasUsernameOrFullname.endsWith(knownSuffix)) {
					// strip only the trailing suffix, not further occurrences inside the name
					return new Pair<>(normalizedAliasUsernameOrFullname
							.substring(0, normalizedAliasUsernameOrFullname.length() - knownSuffix.length()).trim(),
							knownSuffix);
				}
			}
		}
		return StringUtils.splitAtLast(normalizedAliasUsernameOrFullname, ' ');
	}

	/**
	 * Returns the user for the given alias.
	 *
	 * @param aliasOrUsername - May be alias or actual username. If it's alias, it could contain a domain OR be without
	 * it as well. For the actual username there can only be one "user", that is checked first in the lookup. No
	 * '@'-stripping is done and we are doing authentication similarly
	 * @return Empty if alias was not found in lookup
	 */
	private Optional<User> resolveAliasToUser(String aliasOrUsername) {
		String normalizedAlias = normalizeUsername(aliasOrUsername);

		if (allUsers.containsKey(normalizedAlias)) {
			return Optional.ofNullable(allUsers.get(normalizedAlias));
		}

		if (aliasLookup.containsKey(normalizedAlias)) {
			return Optional.ofNullable(aliasLookup.get(normalizedAlias));
		}

		// strip away a potential domain prefix
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);

		}

		return Optional.empty();
	}

	private static String normalizeUsername(String username) {
		// Uses the default locale for lower-casing, so keys and queries must both pass through
		// here to match.
		return username.toLowerCase();
	}

	private void addUser(User user) {
		allUsers.put(normalizeUsername(user.getUsername()), user);
		addUserFullNameToLookup(user);
		String eMail = user.getEmailAddress();
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}
		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}

	private void addUserFullNameToLookup(User user) {
		for (String validDelimiter : VALID_DELIMITERS) {
			// Registers "first last", "first, last", "first.last" and the reversed orders, so six
			// full-name keys map to each user.
			fullNameLookup.put(getNormalizedFullName(user, validDelimiter), user);
			fullNameLookup.put(getNormalizedFullNameReverse(user, validDelimiter), user);
		}
	}

	private static String getNormalizedFullName(User user, String delimiter) {
		return normalizeUsername(user.getFirstName() + delimiter + user.getLastName());
	}

	private static String getNormalizedFullNameReverse(User user, String delimiter) {
		return normalizeUsername(user.getLastName() + delimiter + user.getFirstName());
	}

	/**
	 * Returns the display name of the user associated with the given {@code authorId}.
	 *
	 * @param authorId
	 * 		Any kind of name that might be associated with a valid user.
	 */
	public String resolveUserFullName(String authorId) {
		return resolveUserInfo(authorId).displayName();
	}

	/**
	 * Resolves name information for the given user.
	 */
	public UserInfo resolveUserInfo(@Nullable String name) {
		// Unresolved names still yield a UserInfo built from the raw name, which may be null.
		return resolveUser(name).map(UserInfo::forUser).orElseGet(() -> UserInfo.unresolved(name));
	}

}
