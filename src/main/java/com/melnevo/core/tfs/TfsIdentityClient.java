/*
 * Turns TFS identity-management results into Melnevo groups, group-name sets and user ids,
 * treating container identities as groups and non-containers as users. Every lookup goes through
 * the injected service: a search-factor query with expanded membership finds a starting identity,
 * then its member or memberOf descriptors are read in one batch by getIdentitiesForDescriptors
 * with all extended properties. Converting a group reads its members a second time to collect
 * their unique names, so each converted group costs one more service call. User ids are taken from
 * identity properties in a fixed fallback order.
 */
package com.melnevo.core.tfs;

import com.google.common.collect.Streams;
import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Maps TFS identities to Melnevo groups and user ids; containers are groups, non-containers are
 * users.
 */
class TfsIdentityClient implements ITfsIdentityClient {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IIdentityManagementService2 service;

	/* package */ TfsIdentityClient(IIdentityManagementService2 service) {
		this.service = service;
	}

	@Override
	public Set<String> retrieveAllGroupNames() throws TfsException {
		// Gives us the all user group
		TeamFoundationIdentity rootIdentity = findIdentityBySid(GroupWellKnownSIDConstants.EVERYONE_GROUP_SID)
				.orElseThrow(() -> new TfsException(
						"Unable to retrieve all group names from the TFS server via the group identifier."));
		// Only member descriptors of identity type Microsoft.TeamFoundation.Identity are resolved;
		// descriptors of any other type are dropped before the batch read.
		IdentityDescriptor[] groupDescriptors = Arrays.stream(rootIdentity.getMembers())
				.filter(c -> "Microsoft.TeamFoundation.Identity".equals(c.getIdentityType()))
				.toArray(IdentityDescriptor[]::new);
		TeamFoundationIdentity[] groupIdentities = getIdentitiesForDescriptors(groupDescriptors);
		// The root identity is included so its own display name appears if it is a container;
		// collecting into a set merges identical display names.
		return Stream.concat(Stream.of(rootIdentity), Arrays.stream(groupIdentities))
				.filter(TeamFoundationIdentity::isContainer).map(
						TeamFoundationIdentity::getDisplayName).collect(Collectors.toSet());
	}

	@Override
	public Set<UserGroup> getGroupsByName(String serverName, String groupName) {
		// Several identities can share a display name, so every match is converted and
		// non-container matches are skipped.
		Set<TeamFoundationIdentity> identities = queryIdentitiesWhereFieldIsValue(IdentitySearchFactor.DISPLAY_NAME,
				MembershipQuery.EXPANDED, groupName);
		Set<UserGroup> groups = new HashSet<>();
		for (TeamFoundationIdentity identity : identities) {
			if (identity.isContainer()) {
				groups.add(toUserGroup(identity, serverName));
			}
		}
		return groups;
	}

	@Override
	public Optional<UserGroup> getGroupByIdentifier(String serverName, String groupIdentifier) {
		// Filtering on isContainer makes a user identifier yield an empty result instead of
		// failing the assertion in toUserGroup.
		Optional<TeamFoundationIdentity> identity = queryIdentityWhereFieldIsValue(IdentitySearchFactor.IDENTIFIER,
				MembershipQuery.EXPANDED, groupIdentifier).filter(TeamFoundationIdentity::isContainer);
		if (identity.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(toUserGroup(identity.get(), serverName));
	}

	private UserGroup toUserGroup(TeamFoundationIdentity identity, String serverName) {
		// Precondition: every caller filters with isContainer before calling.
		CCSMAssert.isTrue(identity.isContainer(), "Failed to convert non-container TFS identity to a UserGroup.");
		UserGroup group = new UserGroup(identity.getDisplayName(), EAuthenticationTool.TFS,
				identity.getDescriptor().getIdentifier(), serverName);
		// The member descriptors come from the identity as returned by the expanded query and are
		// resolved again here to obtain unique names.
		return withAddedMembers(group, identity.getMembers());
	}

	@Override
	public Set<UserGroup> getGroupsByUser(String serverName, User user) throws AuthenticationEntityNotFoundException {
		// Lookup tries several fields, see getIdentityFromUser; no match at all is reported as an
		// exception rather than an empty set.
		TeamFoundationIdentity userIdentity = getIdentityFromUser(user).orElseThrow(
				() -> new AuthenticationEntityNotFoundException("User '%s' not found!".formatted(user.getUsername())));
		Set<UserGroup> groups = new HashSet<>();
		// Groups come from the user's memberOf descriptors; non-container entries among them are
		// skipped.
		for (TeamFoundationIdentity identity : getIdentitiesForDescriptors(userIdentity.getMemberOf())) {
			if (identity.isContainer()) {
				groups.add(toUserGroup(identity, serverName));
			}
		}
		return groups;
	}

	private UserGroup withAddedMembers(UserGroup group, IdentityDescriptor... descriptors) {
		TeamFoundationIdentity[] identities = getIdentitiesForDescriptors(descriptors);
		// No container filter is applied, so nested member groups add their unique names alongside
		// users.
		group.addUserNames(Arrays.stream(identities)
				.map(TeamFoundationIdentity::getUniqueName)
				.collect(Collectors.toSet()));
		return group;
	}

	@Override
	public Set<String> getUserIdsByGroup(UserGroup group, @Nullable String userIdAttributeName)
			throws AuthenticationEntityNotFoundException {
		String remoteGroupIdentifier = group.getRemoteGroup();
		// A missing remote group throws here, whereas getGroupByIdentifier reports the same case
		// as empty.
		Optional<TeamFoundationIdentity> tfsGroup = findIdentityBySid(remoteGroupIdentifier);
		if (tfsGroup.isEmpty()) {
			throw new AuthenticationEntityNotFoundException(
					"Group with the remote identifier '%s' was not found on the TFS server."
							.formatted(group.getRemoteGroup()));
		}
		// Only non-container members become user ids, nested groups are not expanded, and members
		// without a usable id are dropped.
		return Arrays.stream(getIdentitiesForDescriptors(tfsGroup.get().getMembers()))
				.filter(identity -> !identity.isContainer())
				.map(identity -> getQueryableAuthorizationUserId(identity, userIdAttributeName))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());
	}

	private Set<TeamFoundationIdentity> queryIdentitiesWhereFieldIsValue(IdentitySearchFactor field,
			MembershipQuery membershipQuery, String... acceptedValues) {
		// The service returns one array of matches per accepted value; these are flattened and
		// deduplicated into one set.
		return Arrays.stream(service.readIdentities(field, acceptedValues, membershipQuery, ReadIdentityOptions.NONE))
				.flatMap(Arrays::stream).collect(Collectors.toSet());
	}

	private Optional<TeamFoundationIdentity> queryIdentityWhereFieldIsValue(IdentitySearchFactor field,
			MembershipQuery membershipQuery, String acceptedValue) {
		// A null result from the service means no match and becomes an empty Optional.
		return Optional.ofNullable(
				service.readIdentity(field, acceptedValue, membershipQuery, ReadIdentityOptions.NONE));
	}

	private static Optional<String> getQueryableAuthorizationUserId(TeamFoundationIdentity identity,
			@Nullable String userIdAttributeName) {
		// With a configured attribute name only that property is used, with no fallback to mail or
		// unique name; the name is matched case-insensitively against the identity's own property
		// keys, so "mail" can find a key spelled "Mail".
		if (!StringUtils.isEmpty(userIdAttributeName)) {
			// The property name is looked up case-insensitively.
			CaseInsensitiveStringSet propertyNames = new CaseInsensitiveStringSet();
			Streams.stream(identity.getProperties()).forEach(entry -> propertyNames.add(entry.getKey()));
			return getIdentityProperty(identity, propertyNames.get(userIdAttributeName));
		} else {
			if ("System.Security.Principal.WindowsIdentity".equals(identity.getDescriptor().getIdentityType())) {
				// 'DN' is only used for Windows identities; other identities fall back to mail or unique name.
				Optional<String> userId = getIdentityProperty(identity, "DN");
				if (userId.isPresent()) {
					return userId;
				}
			}
			// After DN, mail is tried, and the unique name is the last resort, so this branch
			// returns a present value.
			Optional<String> mail = getIdentityProperty(identity, "Mail");
			if (mail.isPresent()) {
				return mail;
			} else {
				return Optional.of(identity.getUniqueName());
			}
		}
	}

	private static Optional<String> getIdentityProperty(TeamFoundationIdentity identity, String name) {
		Object property = identity.getProperty(name);
		// Non-string values are logged and treated as absent, and the filter below treats empty
		// strings as absent too, so the caller's next fallback is tried.
		if (property != null && !(property instanceof String)) {
			LOGGER.warn("Received a non-string property value for '{}', ignoring: '{}'", name, property);
			return Optional.empty();
		}
		return Optional.ofNullable((String) property).filter(value -> !StringUtils.isEmpty(value));
	}

	private Optional<TeamFoundationIdentity> getIdentityFromUser(User user) {
		Optional<TeamFoundationIdentity> userIdentity = queryIdentityWhereFieldIsValue(
				IdentitySearchFactor.ACCOUNT_NAME,
				MembershipQuery.EXPANDED,
				user.getUsername());
		// Fallback order: account name first; then the username as a mail address, only when it
		// contains '@'; then the user's stored email address. For example, username "a@b" with no
		// matching account is next searched as a mail address.
		if (userIdentity.isEmpty() && user.getUsername().contains("@")) {
			userIdentity = queryIdentityWhereFieldIsValue(
					IdentitySearchFactor.MAIL_ADDRESS,
					MembershipQuery.EXPANDED,
					user.getUsername());
		}
		if (userIdentity.isEmpty() && !StringUtils.isEmpty(user.getEmailAddress())) {
			userIdentity = queryIdentityWhereFieldIsValue(
					IdentitySearchFactor.MAIL_ADDRESS,
					MembershipQuery.EXPANDED,
					user.getEmailAddress());
		}
		return userIdentity;
	}

	/**
	 * All extended properties are requested, so identities from this call can serve
	 * property-based lookups.
	 */
	private TeamFoundationIdentity[] getIdentitiesForDescriptors(IdentityDescriptor[] descriptors) {
		// The "*" property list with both scopes fetches every property, so later getProperty
		// calls on these identities can find DN, Mail or a configured attribute.
		return service
				.readIdentities(descriptors, MembershipQuery.NONE, ReadIdentityOptions.EXTENDED_PROPERTIES,
						new String[] { "*" }, IdentityPropertyScope.BOTH);
	}

	/**
	 * Expanded membership is requested because both callers read getMembers on the returned
	 * identity.
	 */
	private Optional<TeamFoundationIdentity> findIdentityBySid(String groupSid) {
		return queryIdentityWhereFieldIsValue(
				IdentitySearchFactor.IDENTIFIER,
				MembershipQuery.EXPANDED,
				groupSid);
	}
}
