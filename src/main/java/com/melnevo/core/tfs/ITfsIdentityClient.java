package com.melnevo.core.tfs;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Reads groups and their members from the identity management of a TFS / Azure DevOps collection. */
public interface ITfsIdentityClient {

	/** Returns the display names of all groups of the collection. */
	Set<String> retrieveAllGroupNames() throws TfsException;

	/** Returns the groups with the given display name, as groups imported from the server of the given name. */
	Set<UserGroup> getGroupsByName(String serverName, String groupName) throws TfsException;

	/** Returns the group with the given identifier (descriptor identifier), if any. */
	Optional<UserGroup> getGroupByIdentifier(String serverName, String groupIdentifier) throws TfsException;

	/** Returns the groups of which the user is a member. */
	Set<UserGroup> getGroupsByUser(String serverName, User user)
			throws AuthenticationEntityNotFoundException, TfsException;

	/**
	 * Returns the login names of the (non-group) members of the group; the login name is read from the identity
	 * property of the given name, or determined by default if the name is empty.
	 */
	Set<String> getUserIdsByGroup(UserGroup group, @Nullable String userIdAttributeName)
			throws AuthenticationEntityNotFoundException, TfsException;
}
