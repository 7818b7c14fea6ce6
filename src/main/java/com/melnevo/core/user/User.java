package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A user of Melnevo. The authenticator string tells how the user logs in: the name of an authenticator, optionally
 * followed by ":" and authenticator specific data, e.g. a password hash.
 */
public class User implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The unique user name. */
	@JsonProperty("username")
	private String username;

	/** The first name. */
	@JsonProperty("firstName")
	private @Nullable String firstName;

	/** The last name. */
	@JsonProperty("lastName")
	private @Nullable String lastName;

	/** The e-mail address. */
	@JsonProperty("emailAddress")
	private @Nullable String emailAddress;

	/** The authenticator string. */
	@JsonProperty("authenticator")
	private @Nullable String authenticator;

	/** Further names under which the user appears, e.g. in version control systems. */
	@JsonProperty("aliases")
	private LinkedHashSet<String> aliases = new LinkedHashSet<>();

	/** The hash of the user's avatar image. */
	@JsonProperty("avatarHash")
	private @Nullable String avatarHash;

	/** The ids (names) of the groups the user belongs to. */
	@JsonProperty("groupIds")
	private HashSet<String> groupIds = new HashSet<>();

	/** Further fields, e.g. from a directory server. */
	@JsonProperty("additionalFields")
	private HashMap<String, String> additionalFields = new HashMap<>();

	/** Constructor for deserialization. */
	protected User() {
		this("", null, null, null, null);
	}

	/** Constructor. */
	public User(String username, @Nullable String firstName, @Nullable String lastName, @Nullable String emailAddress,
			@Nullable String authenticator) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the first name. */
	public @Nullable String getFirstName() {
		return firstName;
	}

	/** Returns the last name. */
	public @Nullable String getLastName() {
		return lastName;
	}

	/** Returns first and last name, or the user name if neither is known. */
	@JsonIgnore
	public String getFullName() {
		String fullName = (StringUtils.emptyIfNull(firstName) + " " + StringUtils.emptyIfNull(lastName)).trim();
		if (fullName.isEmpty()) {
			return username;
		}
		return fullName;
	}

	/** Returns the user as the web UI shows it: "Firstname Lastname [username]". */
	public String toWebUIString() {
		return getFullName() + " [" + username + "]";
	}

	/** Returns the e-mail address. */
	public @Nullable String getEmailAddress() {
		return emailAddress;
	}

	/** Returns the authenticator string. */
	public @Nullable String getAuthenticator() {
		return authenticator;
	}

	/** Sets the authenticator string. */
	public void setAuthenticator(@Nullable String authenticator) {
		this.authenticator = authenticator;
	}

	/** Returns the aliases. */
	public Set<String> getAliases() {
		return aliases;
	}

	/** Adds aliases. */
	public void addAliases(String... aliases) {
		this.aliases.addAll(Arrays.asList(aliases));
	}

	/** Returns the hash of the avatar image. */
	public @Nullable String getAvatarHash() {
		return avatarHash;
	}

	/** Sets the hash of the avatar image. */
	public void setAvatarHash(@Nullable String avatarHash) {
		this.avatarHash = avatarHash;
	}

	/** Returns the ids of the groups the user belongs to. */
	public Set<String> getGroupIds() {
		return groupIds;
	}

	/** Replaces the ids of the groups the user belongs to. */
	public void setGroupIds(Set<String> groupIds) {
		this.groupIds = new HashSet<>(groupIds);
	}

	/** Adds group ids. */
	public void addGroupIds(Set<String> groupIds) {
		this.groupIds.addAll(groupIds);
	}

	/** Adds the user to the given group (on the user's side only). */
	public void addGroup(UserGroup group) {
		groupIds.add(group.getName());
	}

	/** Returns the value of the additional field, or {@code null} if it is not set. */
	public @Nullable String getAdditionalField(String name) {
		return additionalFields.get(name);
	}

	/** Returns the additional fields by name. */
	public Map<String, String> getAdditionalFields() {
		return additionalFields;
	}

	/** Sets the value of the additional field. */
	public void setAdditionalField(String name, String value) {
		additionalFields.put(name, value);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof User user)) {
			return false;
		}
		return username.equals(user.username) && Objects.equals(firstName, user.firstName)
				&& Objects.equals(lastName, user.lastName) && Objects.equals(emailAddress, user.emailAddress)
				&& Objects.equals(authenticator, user.authenticator) && aliases.equals(user.aliases)
				&& Objects.equals(avatarHash, user.avatarHash) && groupIds.equals(user.groupIds)
				&& additionalFields.equals(user.additionalFields);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, firstName, lastName, emailAddress);
	}

	@Override
	public String toString() {
		return getFullName() + " (" + username + ")";
	}
}
