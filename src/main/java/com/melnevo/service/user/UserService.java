package com.melnevo.service.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.melnevo.HashedStoredAuthenticator;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.permissions.PermissionFilterUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

/**
 * Lists, creates, changes and deletes users (see {@link UserServiceApi} for the endpoints). Users are sent without
 * the secret part of their authenticator.
 */
@Path("api/users")
public class UserService extends ApiBase implements UserServiceApi {

	/** Returns the users visible to the current user, with the time of their last activity. */
	@Override
	public List<UserWithActivity> getAllUsers() throws StorageException {
		Map<String, Long> lastActivities = openGlobalIndex(UserLastActivityIndex.class).getLastActivityByUser();
		List<UserWithActivity> users = new ArrayList<>();
		for (User user : PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class))) {
			users.add(new UserWithActivity(UserUtils.sanitizeUser(user), lastActivities.get(user.getUsername())));
		}
		users.sort(Comparator.comparing(User::getUsername));
		return users;
	}

	@Override
	public User getUser(String userName) throws StorageException {
		User user = openGlobalIndex(UserIndex.class).getUser(userName);
		if (user == null) {
			throw new NotFoundException("User " + userName + " does not exist.");
		}
		return UserUtils.sanitizeUser(user);
	}

	/**
	 * Creates or changes the user. Creating needs the permission to create users (the creator becomes owner),
	 * changing needs the edit permission on the user, and changing the group memberships the edit permission on the
	 * changed groups. Without a password, an existing user keeps its authenticator.
	 */
	@Override
	public void putUser(String userName, UserData userData) throws StorageException {
		if (StringUtils.isEmpty(userName) || UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(userName).find()) {
			throw new BadRequestException("Invalid user name: " + userName);
		}
		if (userData.userName != null && !userData.userName.equals(userName)) {
			throw new BadRequestException("The user name of the data does not match " + userName + ".");
		}
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User existing = userIndex.getUser(userName);
		if (existing == null) {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
		} else {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.EDIT);
		}

		User user = new User(userName, userData.firstName, userData.lastName, userData.emailAddress,
				determineAuthenticator(userData, existing));
		Set<String> oldGroups = new HashSet<>();
		if (existing != null) {
			oldGroups.addAll(existing.getGroupIds());
			user.setGroupIds(existing.getGroupIds());
			user.addAliases(existing.getAliases().toArray(new String[0]));
			user.setAvatarHash(existing.getAvatarHash());
			existing.getAdditionalFields().forEach(user::setAdditionalField);
		}
		updateGroups(user, oldGroups, userData.groups);
		userIndex.setUser(user, getIndexLayer().getMessageBroker());
		if (existing == null) {
			AuditLogs.createNewUser(userName);
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS, userName);
		}
	}

	/** Returns the authenticator of the user to store. */
	private static @Nullable String determineAuthenticator(UserData userData, @Nullable User existing) {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
		String authenticatorName = HashedStoredAuthenticator.IDENTIFIER;
		if (!StringUtils.isEmpty(userData.authenticator)) {
			authenticatorName = AuthenticationManager.getAuthenticatorName(userData.authenticator);
		}
		IUserAuthenticator authenticator = authenticationManager.getAuthenticator(authenticatorName);
		if (authenticator == null) {
			throw new BadRequestException("Unknown authenticator: " + authenticatorName);
		}
		if (userData.password != null && userData.password.length > 0) {
			if (!authenticator.allowsPasswordChanges()) {
				throw new BadRequestException("The authenticator " + authenticatorName + " does not allow passwords.");
			}
			return UserUtils.wipeAfterUse(userData.password, authenticator::generateNewAuthenticator);
		}
		if (!StringUtils.isEmpty(userData.authenticator) && !authenticator.allowsPasswordChanges()) {
			return userData.authenticator;
		}
		if (existing != null) {
			return existing.getAuthenticator();
		}
		throw new BadRequestException("A password is needed for the new user.");
	}

	/** Adds the user to the new groups and removes it from the dropped ones (checking the group permissions). */
	private void updateGroups(User user, Set<String> oldGroups, @Nullable Collection<String> newGroups)
			throws StorageException {
		if (newGroups == null) {
			return;
		}
		List<String> added = new ArrayList<>(newGroups);
		added.removeAll(oldGroups);
		List<String> removed = new ArrayList<>(oldGroups);
		removed.removeAll(newGroups);
		List<String> changed = new ArrayList<>(added);
		changed.addAll(removed);
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, changed, EBasicPermission.EDIT);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		UserGroupUtils.removeUserFromGroups(user, removed, groupIndex);
		UserGroupUtils.addUserToGroups(user, added, groupIndex);
		UserGroupUtils.invalidateCaches(getIndexLayer().getMessageBroker());
	}

	/** Deletes the users, given as names or comma separated lists of names. */
	@Override
	public String deleteUsers(List<String> userNames) throws StorageException {
		return deleteUser(userNames.stream().flatMap(names -> Arrays.stream(names.split(","))).toList());
	}

	/**
	 * Deletes the users (with their group memberships, role assignments and sessions). The current user can't be
	 * deleted. Returns the problems (empty if all users were deleted).
	 */
	public String deleteUser(List<String> userNames) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		List<String> problems = new ArrayList<>();
		for (String userName : userNames) {
			if (userName.equals(getUser().getUsername())) {
				problems.add("You can't delete yourself.");
				continue;
			}
			User user = userIndex.getUser(userName);
			if (user == null) {
				problems.add("User " + userName + " does not exist.");
				continue;
			}
			UserUtils.deleteUser(user, getIndexLayer(), getIndexLayer().getMessageBroker());
		}
		return String.join("\n", problems);
	}

	/** Deletes the users of the batch operation (the delete permission on each of them is needed). */
	@Override
	public String editUsers(UserBatchOperation batchOperation) throws StorageException {
		List<String> userNames = batchOperation.usersToDelete;
		if (userNames == null || userNames.isEmpty()) {
			return "";
		}
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);
		return deleteUser(userNames);
	}

	/** Returns the names of the visible users whose user name or full name matches the token. */
	@Override
	public Collection<String> findWithAutocompletion(String token, boolean regex, int maxMatches)
			throws StorageException {
		if (StringUtils.isEmpty(token)) {
			return List.of();
		}
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class));
		return new EntityFilterHelper<User>(user -> user.getUsername() + " " + user.getFullName())
				.filter(users, token, regex, maxMatches, Comparator.comparing(User::getUsername))
				.map(User::getUsername).collect(Collectors.toList());
	}

	/** The data of a user to create or change. */
	public static class UserData {

		/** The user name (may be omitted, as it is given in the path). */
		@JsonProperty
		public final @Nullable String userName;

		@JsonProperty
		public final @Nullable String firstName;

		@JsonProperty
		public final @Nullable String lastName;

		@JsonProperty
		public final @Nullable String emailAddress;

		/** The new password (wiped after use); none to keep the authenticator of an existing user. */
		@JsonProperty
		public final char @Nullable [] password;

		/** The authenticator (name or full string, e.g. for LDAP users); the internal one if omitted. */
		@JsonProperty
		public final @Nullable String authenticator;

		/** The names of the groups of the user; the memberships are not changed if omitted. */
		@JsonProperty
		public final @Nullable Set<String> groups;

		/** Constructor. */
		@JsonCreator
		public UserData(@JsonProperty("userName") @Nullable String userName,
				@JsonProperty("firstName") @Nullable String firstName,
				@JsonProperty("lastName") @Nullable String lastName,
				@JsonProperty("emailAddress") @Nullable String emailAddress,
				@JsonProperty("password") char @Nullable [] password,
				@JsonProperty("authenticator") @Nullable String authenticator,
				@JsonProperty("groups") @Nullable Set<String> groups) {
			this.userName = userName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.emailAddress = emailAddress;
			this.password = password;
			this.authenticator = authenticator;
			this.groups = groups;
		}

		@Override
		public String toString() {
			return "UserData[" + userName + ", groups " + groups + ", password " + (password == null ? "not set" : "set") + "]";
		}
	}
}
