package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.LdapUsernameForAppleDirectoryServicesIDCache;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads users and groups from LDAP servers and checks passwords by binding with them. */
public class LDAPUtils {

	private LDAPUtils() {
		// static utility
	}

	/** Opens a connection to the server, bound with the configured account (or anonymous). */
	private static LDAPConnection connect(LDAPServerDescription description) throws LDAPException {
		LDAPURL url = new LDAPURL(description.url);
		LDAPConnection connection;
		if ("ldaps".equalsIgnoreCase(url.getScheme())) {
			try {
				connection = new LDAPConnection(new SSLUtil().createSSLSocketFactory(), url.getHost(), url.getPort());
			} catch (GeneralSecurityException e) {
				throw new LDAPException(ResultCode.CONNECT_ERROR, "Cannot set up TLS: " + e.getMessage(), e);
			}
		} else {
			connection = new LDAPConnection(url.getHost(), url.getPort());
		}
		if (!StringUtils.isEmpty(description.bindDn)) {
			try {
				connection.bind(description.bindDn, description.bindPassword);
			} catch (LDAPException e) {
				connection.close();
				throw e;
			}
		}
		return connection;
	}

	/** Returns whether the password is the user's password on the server. */
	public static boolean authenticate(LDAPServerDescription description, String userName, byte[] password)
			throws LDAPException {
		String userDn;
		try (LDAPConnection connection = connect(description)) {
			SearchResultEntry entry = findUserEntry(connection, description, userName);
			if (entry == null) {
				return false;
			}
			userDn = entry.getDN();
		}
		try (LDAPConnection connection = connect(description)) {
			return connection.bind(userDn, new String(password, StandardCharsets.UTF_8)).getResultCode()
					== ResultCode.SUCCESS;
		} catch (LDAPException e) {
			if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
				return false;
			}
			throw e;
		}
	}

	/** Returns the entry of the user, given by name or DN, or {@code null} if there is none. */
	private static @Nullable SearchResultEntry findUserEntry(LDAPConnection connection,
			LDAPServerDescription description, String userNameOrDn) throws LDAPException {
		if (DN.isValidDN(userNameOrDn) && userNameOrDn.contains("=")) {
			if (!DN.isDescendantOf(userNameOrDn, description.userSearchBase, true)) {
				return null;
			}
			return connection.getEntry(userNameOrDn);
		}
		List<SearchResultEntry> entries = connection.search(description.userSearchBase, SearchScope.SUB,
				Filter.createEqualityFilter(description.userNameAttribute, userNameOrDn)).getSearchEntries();
		if (entries.isEmpty()) {
			return null;
		}
		return entries.getFirst();
	}

	/** Returns the DN of the user's entry, or {@code null} if the user is not on the server. */
	public static @Nullable String getUserDN(LDAPServerDescription description, User user, String serverName,
			ServerOptionIndex optionIndex) throws LDAPException {
		try (LDAPConnection connection = connect(description)) {
			SearchResultEntry entry = findUserEntry(connection, description, user.getUsername());
			if (entry == null) {
				return null;
			}
			return entry.getDN();
		}
	}

	/**
	 * Reads the user (given by name or DN) from the server and stores it, updating an existing user of this server's
	 * names and e-mail address. Returns nothing if the user is not on the server, or if a user of that name exists
	 * with another authentication source, which stays as it is (logged as refused overwrite).
	 */
	public static Optional<User> updateOrImportUser(String userNameOrDn, LDAPServerDescription description,
			String serverName, UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, StorageException {
		SearchResultEntry entry;
		try (LDAPConnection connection = connect(description)) {
			entry = findUserEntry(connection, description, userNameOrDn);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Reading user " + userNameOrDn + " from LDAP failed", e);
		}
		if (entry == null || entry.getAttributeValue(description.userNameAttribute) == null) {
			return Optional.empty();
		}
		String userName = entry.getAttributeValue(description.userNameAttribute);
		User existingUser = userIndex.getUser(userName);
		String authenticator = LDAPAuthenticator.IDENTIFIER + ":" + serverName;
		if (existingUser != null && !authenticator.equals(existingUser.getAuthenticator())) {
			AuditLogs.refusedUserOverwrite(userName, AuthenticationManager.getInstance()
					.sanitizeAuthenticator(existingUser.getAuthenticator()), authenticator);
			return Optional.empty();
		}
		User user = new User(userName, entry.getAttributeValue(description.firstNameAttribute),
				entry.getAttributeValue(description.lastNameAttribute),
				entry.getAttributeValue(description.emailAttribute), authenticator);
		if (existingUser != null) {
			user.setGroupIds(existingUser.getGroupIds());
			user.addAliases(existingUser.getAliases().toArray(String[]::new));
			user.setAvatarHash(existingUser.getAvatarHash());
		}
		String directoryServicesId = null;
		if (!StringUtils.isEmpty(description.directoryServicesIdAttribute)) {
			directoryServicesId = entry.getAttributeValue(description.directoryServicesIdAttribute);
		}
		if (directoryServicesId != null) {
			user.setAdditionalField(LdapUsernameForAppleDirectoryServicesIDCache.APPLE_DIRECTORY_SERVICES_ID_FIELD,
					directoryServicesId);
		}
		userIndex.setUser(user, messageBroker);
		return Optional.of(user);
	}

	/** Returns the group with the given name on the server, as not yet stored group without members. */
	public static UserGroup findGroup(String groupName, LDAPServerDescription description, String serverName)
			throws AuthenticationToolServiceException {
		try (LDAPConnection connection = connect(description)) {
			List<SearchResultEntry> entries = connection.search(description.groupSearchBase, SearchScope.SUB,
					Filter.createEqualityFilter(description.groupNameAttribute, groupName)).getSearchEntries();
			if (entries.isEmpty()) {
				throw new AuthenticationToolServiceException("LDAP group '" + groupName + "' does not exist.");
			}
			return new UserGroup(groupName, EAuthenticationTool.LDAP, entries.getFirst().getDN(), serverName);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Searching LDAP group " + groupName + " failed", e);
		}
	}

	/** Returns the DNs of the members of the group, all on the given server. */
	public static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription description, UserGroup group, ServerOptionIndex optionIndex) throws LDAPException {
		ListMap<NamedServer<LDAPServerDescription>, String> result = new ListMap<>();
		try (LDAPConnection connection = connect(description)) {
			SearchResultEntry entry = connection.getEntry(group.getRemoteGroup());
			if (entry != null && entry.getAttributeValues(description.groupMemberAttribute) != null) {
				result.addAll(new NamedServer<>(serverName, description),
						List.of(entry.getAttributeValues(description.groupMemberAttribute)));
			}
		}
		return result;
	}

	/** Returns whether the group with the given DN exists on the server. */
	public static boolean groupExists(@Nullable String groupDn, LDAPServerDescription description,
			ServerOptionIndex optionIndex) throws LDAPException {
		if (groupDn == null) {
			return false;
		}
		try (LDAPConnection connection = connect(description)) {
			return connection.getEntry(groupDn) != null;
		}
	}

	/** Returns the DNs of the groups that list the user (given by DN) as member. */
	public static List<String> getGroupDNsOfUser(LDAPServerDescription description, String userDn)
			throws LDAPException {
		List<String> groupDns = new ArrayList<>();
		try (LDAPConnection connection = connect(description)) {
			for (SearchResultEntry entry : connection.search(description.groupSearchBase, SearchScope.SUB,
					Filter.createEqualityFilter(description.groupMemberAttribute, userDn)).getSearchEntries()) {
				groupDns.add(entry.getDN());
			}
		}
		return groupDns;
	}
}
