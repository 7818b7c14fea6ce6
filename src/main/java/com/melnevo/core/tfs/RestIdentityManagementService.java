package com.melnevo.core.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads the identities (users and groups) of a collection through the identities REST API. */
/* package */ class RestIdentityManagementService implements IIdentityManagementService2 {

	/** The type of the descriptors of groups of the collection. */
	private static final String TEAM_FOUNDATION_IDENTITY_TYPE = "Microsoft.TeamFoundation.Identity";

	/** The type of the descriptors of Windows users and groups. */
	private static final String WINDOWS_IDENTITY_TYPE = "System.Security.Principal.WindowsIdentity";

	/** The name of the group of all users of a collection. */
	private static final String VALID_USERS_GROUP_NAME = "Project Collection Valid Users";

	/** The number of descriptors read with one request. */
	private static final int DESCRIPTORS_PER_REQUEST = 50;

	private final IIdentitiesRestClient client;

	/* package */ RestIdentityManagementService(IIdentitiesRestClient client) {
		this.client = client;
	}

	@Override
	public TeamFoundationIdentity[][] readIdentities(IdentitySearchFactor searchFactor, String[] searchFactorValues,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions) {
		TeamFoundationIdentity[][] result = new TeamFoundationIdentity[searchFactorValues.length][];
		for (int i = 0; i < searchFactorValues.length; i++) {
			result[i] = search(searchFactor, searchFactorValues[i], queryMembership)
					.toArray(TeamFoundationIdentity[]::new);
		}
		return result;
	}

	@Override
	public @Nullable TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String searchFactorValue,
			MembershipQuery queryMembership, ReadIdentityOptions readOptions) {
		List<TeamFoundationIdentity> identities = search(searchFactor, searchFactorValue, queryMembership);
		if (identities.isEmpty()) {
			return null;
		}
		return identities.get(0);
	}

	@Override
	public TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors, MembershipQuery queryMembership,
			ReadIdentityOptions readOptions, String[] propertyNameFilters, IdentityPropertyScope propertyScope) {
		List<TeamFoundationIdentity> identities = new ArrayList<>();
		for (int start = 0; start < descriptors.length; start += DESCRIPTORS_PER_REQUEST) {
			List<String> chunk = new ArrayList<>();
			for (int i = start; i < Math.min(descriptors.length, start + DESCRIPTORS_PER_REQUEST); i++) {
				chunk.add(descriptors[i].toString());
			}
			identities.addAll(readByDescriptors(String.join(",", chunk), queryMembership));
		}
		return identities.toArray(TeamFoundationIdentity[]::new);
	}

	/** Returns the identities whose property of the search factor has the value. */
	private List<TeamFoundationIdentity> search(IdentitySearchFactor searchFactor, String value,
			MembershipQuery queryMembership) {
		if (searchFactor == IdentitySearchFactor.IDENTIFIER) {
			if (GroupWellKnownSIDConstants.EVERYONE_GROUP_SID.equals(value)) {
				return findValidUsersGroup(queryMembership);
			}
			return readByDescriptors(toDescriptor(value), queryMembership);
		}
		String filter = switch (searchFactor) {
			case ACCOUNT_NAME -> "AccountName";
			case DISPLAY_NAME -> "DisplayName";
			case MAIL_ADDRESS -> "MailAddress";
			default -> "General";
		};
		try {
			return convert(client.search(filter, value, toRestMembership(queryMembership)).getIdentities());
		} catch (ServiceCallException e) {
			throw new TfsIdentityServiceException("Searching identities by " + filter + " failed", e);
		}
	}

	/** Returns the group of all valid users of the collection (as list with at most one element). */
	private List<TeamFoundationIdentity> findValidUsersGroup(MembershipQuery queryMembership) {
		try {
			return convert(client.search("General", VALID_USERS_GROUP_NAME, toRestMembership(queryMembership))
					.getIdentities().stream()
					.filter(identity -> identity.isContainer && StringUtils
							.emptyIfNull(identity.providerDisplayName).endsWith("\\" + VALID_USERS_GROUP_NAME))
					.limit(1).toList());
		} catch (ServiceCallException e) {
			throw new TfsIdentityServiceException("Reading the group of all users failed", e);
		}
	}

	/** Reads the identities of the comma separated descriptors. */
	private List<TeamFoundationIdentity> readByDescriptors(String descriptors, MembershipQuery queryMembership) {
		if (descriptors.isEmpty()) {
			return new ArrayList<>();
		}
		try {
			return convert(client.readByDescriptors(descriptors, toRestMembership(queryMembership)).getIdentities());
		} catch (ServiceCallException e) {
			throw new TfsIdentityServiceException("Reading identities failed", e);
		}
	}

	/** Returns the descriptor for an identifier, guessing the type from the form of the identifier. */
	private static String toDescriptor(String identifier) {
		if (identifier.contains(";")) {
			return identifier;
		}
		if (identifier.startsWith("S-1-5-")) {
			return WINDOWS_IDENTITY_TYPE + ";" + identifier;
		}
		return TEAM_FOUNDATION_IDENTITY_TYPE + ";" + identifier;
	}

	/** Returns the value of the REST API for the membership query. */
	private static String toRestMembership(MembershipQuery queryMembership) {
		return switch (queryMembership) {
			case NONE -> "None";
			case DIRECT -> "Direct";
			case EXPANDED -> "Expanded";
		};
	}

	/** Converts the identities of the REST API. */
	private static List<TeamFoundationIdentity> convert(List<IIdentitiesRestClient.Identity> identities) {
		return identities.stream().map(RestIdentityManagementService::convert).collect(Collectors.toList());
	}

	/** Converts an identity of the REST API. */
	private static TeamFoundationIdentity convert(IIdentitiesRestClient.Identity identity) {
		Map<String, Object> properties = new LinkedHashMap<>();
		identity.properties.forEach((name, value) -> {
			if (value instanceof Map<?, ?> wrapped && wrapped.containsKey("$value")) {
				properties.put(name, wrapped.get("$value"));
			} else {
				properties.put(name, value);
			}
		});
		String displayName = StringUtils.isEmpty(identity.customDisplayName) ? identity.providerDisplayName
				: identity.customDisplayName;
		return new TeamFoundationIdentity(parseDescriptor(identity.descriptor), StringUtils.emptyIfNull(displayName),
				determineUniqueName(identity, properties), identity.isContainer, parseDescriptors(identity.members),
				parseDescriptors(identity.memberOf), properties);
	}

	/** Returns the account name (DOMAIN\\account for Windows accounts). */
	private static String determineUniqueName(IIdentitiesRestClient.Identity identity,
			Map<String, Object> properties) {
		String account = properties.get("Account") instanceof String value ? value : null;
		if (StringUtils.isEmpty(account)) {
			return StringUtils.emptyIfNull(identity.providerDisplayName);
		}
		String domain = properties.get("Domain") instanceof String value ? value : null;
		if (!identity.isContainer && !StringUtils.isEmpty(domain) && !domain.contains(":") && !account.contains("@")
				&& !account.contains("\\")) {
			return domain + "\\" + account;
		}
		return account;
	}

	/** Parses descriptors of the form type;identifier. */
	private static IdentityDescriptor[] parseDescriptors(@Nullable List<String> descriptors) {
		if (descriptors == null) {
			return new IdentityDescriptor[0];
		}
		return descriptors.stream().map(RestIdentityManagementService::parseDescriptor)
				.toArray(IdentityDescriptor[]::new);
	}

	/** Parses a descriptor of the form type;identifier. */
	private static IdentityDescriptor parseDescriptor(@Nullable String descriptor) {
		String value = StringUtils.emptyIfNull(descriptor);
		int separator = value.indexOf(';');
		if (separator < 0) {
			return new IdentityDescriptor(TEAM_FOUNDATION_IDENTITY_TYPE, value);
		}
		return new IdentityDescriptor(value.substring(0, separator), value.substring(separator + 1));
	}

	/** Signals that the identities could not be read from the server. */
	public static class TfsIdentityServiceException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public TfsIdentityServiceException(String message, ServiceCallException cause) {
			super(message + ": " + cause.getMessage(), cause);
		}
	}
}
