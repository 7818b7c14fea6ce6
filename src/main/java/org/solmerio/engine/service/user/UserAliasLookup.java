package org.solmerio.engine.service.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.usage_data.CommitterDisplayName;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves user identifiers (either a username or an alias or an e-mail) or the full name (first and last name
 * combined) to a unified username ("primary identifier" or internal id) or to an actual {@link User} object.
 */
public class UserAliasLookup {

	/** All users mapped to their usernames in the global index. */
	private final Map<String, User> allUsers = new HashMap<>();

	/** Lookup mapping user aliases to usernames. */
	private final Map<String, User> aliasLookup = new HashMap<>();

	/**
	 * Lookup mapping user full names, first or last name with any allowed delimiter and the first and last name in
	 * reverse with any allowed delimiter to usernames.
	 */
	private final Map<String, User> fullNameLookup = new HashMap<>();

	/** Lookup mapping user e-mails to usernames. */
	private final Map<String, User> eMailLookup = new HashMap<>();

	/** Valid delimiters splitting the full name of the user. */
	private static final Set<String> VALID_DELIMITERS = Set.of(" ", ", ", ".");

	/**
	 * Set of all known suffixes for users so that suffixes don't have to be identified by trial and error in later
	 * splitting. Shared by all threads, so it is synchronized.
	 */
	private static final SortedSet<String> KNOWN_SUFFIXES = Collections.synchronizedSortedSet(new TreeSet<>(
			Comparator.comparing(String::length).reversed().thenComparing(Comparator.naturalOrder())));

	/** Creates a lookup instance using the given users. */
	public UserAliasLookup(List<User> users) {
		users.forEach(this::addUser);
	}

	/** Creates a lookup instance using the users in the global storage. */
	public static UserAliasLookup createInstance(GlobalStorageSystem globalStorageSystem) throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);
		return new UserAliasLookup(userIndex.getAllUsers());
	}

	/** Resolve a username, full name, alias or mail to the user and sanitize the users authenticator property. */
	public @Nullable User resolveUserAndSanitize(String aliasUsernameOrFullname) {
		// A null input resolves to no user, so resolveUsername returns null for null.
		if(aliasUsernameOrFullname == null) {
			return null;
		}

		// Order matters: username and alias win over full name, then e-mail, then full name with a
		// suffix.
		Optional<User> user = resolveAliasToUser(aliasUsernameOrFullname);
		if (user.isPresent()) {
			// Sanitizing changes the shared User object held in the lookup maps, not a copy.
			return sanitizeAuthenticatorAndGetUser(user.get());
		}

		String normalizedAliasUsernameOrFullname = normalizeUsername(aliasUsernameOrFullname);

		if (fullNameLookup.containsKey(normalizedAliasUsernameOrFullname)) {
			return sanitizeAuthenticatorAndGetUser(fullNameLookup.get(normalizedAliasUsernameOrFullname));
		}

		if (eMailLookup.containsKey(normalizedAliasUsernameOrFullname)) {
			return sanitizeAuthenticatorAndGetUser(eMailLookup.get(normalizedAliasUsernameOrFullname));
		}

		// Fallback for names with trailing parts, tried only after all exact lookups fail.
		user = resolveUserFullnameWithSuffix(normalizedAliasUsernameOrFullname);
		return user.map(UserAliasLookup::sanitizeAuthenticatorAndGetUser).orElse(null);
	}

	private static @Nullable User sanitizeAuthenticatorAndGetUser(User user) {
		if (user != null) {
			user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
		}
		return user;
	}

	/** Resolves a fullname that includes a suffix to a user. Returns an empty optional if no matching user was found. */
	private Optional<User> resolveUserFullnameWithSuffix(String normalizedAliasUsernameOrFullname) {
		// handle full name with suffixes
		Pair<String,String> searchNameAndSuffix = identifySuffix(normalizedAliasUsernameOrFullname);
		String currentSearchName = searchNameAndSuffix.getFirst();
		StringBuilder currentSuffix = new StringBuilder(searchNameAndSuffix.getSecond());
		// KNOWN_SUFFIXES is static and grows as suffixes are found, so a suffix learned for one
		// lookup applies to all instances.
		if (KNOWN_SUFFIXES.contains(currentSuffix.toString())) {
			User lookedUpUser = fullNameLookup.get(currentSearchName);
			if (lookedUpUser != null) {
				return Optional.of(fullNameLookup.get(currentSearchName));
			}
		}

		// Words are moved from the end of the name into the suffix one at a time. For "john smith
		// jr phd", "john smith jr" is tried first, then "john smith" with the suffix "jr phd".
		while (searchNameAndSuffix.getSecond().length() > 0) {
			if (fullNameLookup.containsKey(currentSearchName)) {
				// Records the complete suffix that was stripped, so later lookups can match it in
				// a single step.
				KNOWN_SUFFIXES.add(currentSuffix.toString());
				return Optional.of(fullNameLookup.get(currentSearchName));
			}
			// If no space is left, the split yields an empty second part and the loop ends.
			searchNameAndSuffix = StringUtils.splitAtLast(currentSearchName, ' ');
			currentSearchName = searchNameAndSuffix.getFirst();
			currentSuffix.insert(0, searchNameAndSuffix.getSecond() + " ");
		}
		return Optional.empty();
	}

	/**
	 * Identifies suffixes and splits them from the full name. Does nothing if no suffix is found.
	 */
	private static Pair<String,String> identifySuffix(String normalizedAliasUsernameOrFullname) {
		// Longest suffixes are checked first, so the most specific one wins. The synchronized set must be locked
		// while it is iterated, as other threads learn suffixes meanwhile.
		synchronized (KNOWN_SUFFIXES) {
			for (String knownSuffix : KNOWN_SUFFIXES) {
				if (normalizedAliasUsernameOrFullname.endsWith(knownSuffix)) {
					// Only the trailing occurrence of the suffix is removed.
					return new Pair<>(StringUtils.stripSuffix(normalizedAliasUsernameOrFullname, knownSuffix).trim(),
							knownSuffix);
				}
			}
		}
		return StringUtils.splitAtLast(normalizedAliasUsernameOrFullname, ' ');
	}

	/** Resolve a username, full name or alias to the respective username. */
	public String resolveUsername(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);

		if (user != null) {
			return user.getUsername();
		}

		// otherwise, we just return the incoming identifier
		return aliasUsernameOrFullname;
	}

	/**
	 * Returns a committer resolved from the given ID, if the ID is contained in the user index or an "artificial"
	 * committer with the original ID and the given display name, containing all aliases and e-mail addresses from the
	 * resolved user otherwise.
	 */
	public CommitterDisplayName resolveUsernameToCommitter(String aliasUsernameOrFullname) {
		User user = resolveUserAndSanitize(aliasUsernameOrFullname);
		if (user != null) {
			return new CommitterDisplayName(user.getUsername(), user.getFullName(), user.getAliases());
		}

		// otherwise, we just log it under the given IDs in the index
		return new CommitterDisplayName(Collections.singletonList(aliasUsernameOrFullname));
	}

	/**
	 * Resolves an alias to a {@link User} object or returns an empty Optional if there is no user for the alias.
	 */
	public Optional<User> resolveAliasToUser(@Nullable String aliasOrUsername) {
		if (aliasOrUsername == null) {
			return Optional.empty();
		}

		String normalizedAlias = normalizeUsername(aliasOrUsername);
		if (allUsers.containsKey(normalizedAlias)) {
			return Optional.ofNullable(allUsers.get(normalizedAlias));
		}

		if (aliasLookup.containsKey(normalizedAlias)) {
			return Optional.ofNullable(aliasLookup.get(normalizedAlias));
		}

		// If the alias is in Windows Network format (DOMAIN\USER), extract username part and retry
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);
		}

		return Optional.empty();
	}

	/**
	 * Resolves an alias to the most probable internal identifier. If there is no mapping found, the input is returned.
	 */
	public String resolveAlias(String aliasOrUsername) {
		Optional<User> resolvedUser = resolveAliasToUser(aliasOrUsername);
		return resolvedUser.map(User::getUsername).orElse(aliasOrUsername);
	}

	/**
	 * Resolves an alias to the full name. The alias may be an e-mail. If no full name can be found the alias is returned
	 * instead.
	 */
	public String resolveAliasToFullName(String alias) {
		String resolvedAlias = resolveAlias(alias);
		// Looks up by username, so an alias that did not resolve usually yields no user and is
		// returned as is.
		User resolvedUser = allUsers.get(normalizeUsername(resolvedAlias));
		String firstAndLastName = "";
		if (resolvedUser == null) {
			firstAndLastName = resolvedAlias;
		} else {
			firstAndLastName = resolvedUser.getFullName();
		}
		return firstAndLastName;
	}

	/**
	 * Normalizes the username or alias by converting the string to lowercase.
	 */
	private static String normalizeUsername(String username) {
		// Uses the default locale, so lowercasing can vary between locales.
		return username.toLowerCase();
	}

	/** Adds a user to the cache. */
	private void addUser(User user) {
		// Users are keyed by lowercased username, so a later user with a name differing only in
		// case replaces an earlier one.
		allUsers.put(normalizeUsername(user.getUsername()), user);
		addUserFullNameToLookup(user);
		String eMail = user.getEmailAddress();
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}
		for (String userAlias : user.getAliases()) {
			// When two users share an alias, the user added last wins.
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}

	/**
	 * Adds the full name to the lookup with both orders first and last name and last and first name to the respective
	 * look uo maps.
	 */
	private void addUserFullNameToLookup(User user) {
		for (String validDelimiter : VALID_DELIMITERS) {
			// Each user gets six keys: first-last and last-first with a space, a comma and space,
			// and a dot.
			fullNameLookup.put(getNormalizedFullName(user, validDelimiter), user);
			fullNameLookup.put(getNormalizedFullNameReverse(user, validDelimiter), user);
		}
	}

	/** Returns a normalized first and last name with the given delimiter. */
	private static String getNormalizedFullName(User user, String delimiter) {
		return normalizeUsername(user.getFirstName() + delimiter + user.getLastName());
	}

	/** Returns a normalized last and first name with the given delimiter. */
	private static String getNormalizedFullNameReverse(User user, String delimiter) {
		return normalizeUsername(user.getLastName() + delimiter + user.getFirstName());
	}
}
