package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A group of users. A group may mirror a group of an external authentication tool (e.g. an LDAP group), which is then
 * identified there by {@link #getRemoteGroup()} on the server named {@link #getRemoteServer()}.
 */
public class UserGroup implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The unique group name, which is also its id. */
	@JsonProperty("name")
	private String name;

	/** The tool the group comes from. */
	@JsonProperty("authenticationTool")
	private EAuthenticationTool authenticationTool;

	/** The identifier of the group in the authentication tool. */
	@JsonProperty("remoteGroup")
	private @Nullable String remoteGroup;

	/** The name of the server of the authentication tool. */
	@JsonProperty("remoteServer")
	private @Nullable String remoteServer;

	/** The names of the members. */
	@JsonProperty("userNames")
	private HashSet<String> userNames = new HashSet<>();

	/** Constructor for deserialization. */
	protected UserGroup() {
		this("", EAuthenticationTool.MELNEVO, null, null);
	}

	/** Constructor for a group managed in Melnevo. */
	public UserGroup(String name) {
		this(name, EAuthenticationTool.MELNEVO, null, null);
	}

	/** Constructor. */
	public UserGroup(String name, EAuthenticationTool authenticationTool, @Nullable String remoteGroup,
			@Nullable String remoteServer) {
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the tool the group comes from. */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/** Returns the identifier of the group in the authentication tool. */
	public @Nullable String getRemoteGroup() {
		return remoteGroup;
	}

	/** Returns the name of the server of the authentication tool. */
	public @Nullable String getRemoteServer() {
		return remoteServer;
	}

	/** Returns whether the group was imported from the given server of the tool. */
	public boolean originatesFrom(EAuthenticationTool tool, String serverName) {
		return authenticationTool == tool && serverName.equals(remoteServer);
	}

	/** Returns the names of the members. */
	public Set<String> getUserNames() {
		return userNames;
	}

	/** Replaces the members. */
	public void setUserNames(Set<String> userNames) {
		this.userNames = new HashSet<>(userNames);
	}

	/** Adds the users of the given names as members (on the group's side only). */
	public void addUserNames(Set<String> additionalUserNames) {
		userNames.addAll(additionalUserNames);
	}

	/** Adds the user as member (on the group's side only). */
	public void addUser(User user) {
		userNames.add(user.getUsername());
	}

	/** Removes the member with the given name (on the group's side only). */
	public void removeUser(String userName) {
		userNames.remove(userName);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof UserGroup group)) {
			return false;
		}
		return name.equals(group.name) && authenticationTool == group.authenticationTool
				&& Objects.equals(remoteGroup, group.remoteGroup) && Objects.equals(remoteServer, group.remoteServer)
				&& userNames.equals(group.userNames);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, authenticationTool, remoteGroup, remoteServer);
	}

	@Override
	public String toString() {
		return name;
	}
}
