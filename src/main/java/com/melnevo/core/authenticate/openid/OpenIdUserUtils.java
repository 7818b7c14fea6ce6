package com.melnevo.core.authenticate.openid;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/** Reads user information from OpenID Connect providers and creates Melnevo users from it. */
public final class OpenIdUserUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private OpenIdUserUtils() {
		// static utility
	}

	/**
	 * Fetches the claims of the user of the access token from the configured userinfo endpoint. Without userinfo
	 * endpoint, {@link IOpenIdUserInfo#EMPTY} is returned. If extended profile claims are configured, they are
	 * requested explicitly (POST with the OpenID Connect {@code claims} parameter) and the result is an
	 * {@link IAppleOpenIdUserInfo}.
	 */
	public static IOpenIdUserInfo fetchUserInfo(OpenIdAuthenticationOption connectOption, String accessToken)
			throws ServiceCallException {
		String userinfoEndpoint = connectOption.getUserinfoEndpoint();
		if (StringUtils.isEmpty(userinfoEndpoint)) {
			return IOpenIdUserInfo.EMPTY;
		}
		IOpenIdRestClient client = Retrofit.builder(connectOption.getIssuer()).withNoAuthentication()
				.withInteractionLogger(LOGGER).build().create(IOpenIdRestClient.class);
		String authorization = "Bearer " + accessToken;
		List<String> extendedClaimNames = getExtendedClaimNames(connectOption);
		if (extendedClaimNames.isEmpty()) {
			return new IOpenIdUserInfo.StandardOpenIdUserInfo(
					nullToEmpty(client.getUserInfo(userinfoEndpoint, authorization)));
		}
		Map<String, Object> claims = nullToEmpty(client.getUserInfoWithClaims(userinfoEndpoint, authorization,
				buildClaimsRequest(extendedClaimNames)));
		Map<String, Object> extendedClaims = new LinkedHashMap<>();
		for (String claimName : extendedClaimNames) {
			Object value = claims.get(claimName);
			if (value != null) {
				extendedClaims.put(claimName, value);
			}
		}
		return new IAppleOpenIdUserInfo.AppleOpenIdUserInfo(claims, extendedClaims);
	}

	/**
	 * Creates (without storing it) the Melnevo user for a first login via OpenID Connect. Name and e-mail address are
	 * taken from the ID token, missing ones from the user info. The user joins the option's group for new users if
	 * that group exists.
	 */
	public static User createNewUser(String userName, JWTClaimsSet claims, IOpenIdUserInfo userInfo,
			OpenIdAuthenticationOption connectOption, UserGroupIndex groupIndex)
			throws StorageException, ParseException {
		String email = firstNonEmpty(claims.getStringClaim("email"), userInfo.email());
		String firstName = firstNonEmpty(claims.getStringClaim("given_name"), userInfo.givenName());
		String lastName = firstNonEmpty(claims.getStringClaim("family_name"), userInfo.familyName());
		if (firstName == null && lastName == null) {
			String fullName = firstNonEmpty(claims.getStringClaim("name"), userInfo.name());
			if (fullName != null) {
				String trimmed = fullName.trim();
				int lastSpace = trimmed.lastIndexOf(' ');
				if (lastSpace > 0) {
					firstName = trimmed.substring(0, lastSpace).trim();
					lastName = trimmed.substring(lastSpace + 1);
				} else {
					lastName = trimmed;
				}
			}
		}
		User user = new User(userName, firstName, lastName, email, OpenIdAuthenticator.IDENTIFIER);

		String newUserGroup = connectOption.getNewUserGroup();
		if (!StringUtils.isEmpty(newUserGroup)) {
			if (groupIndex.getUserGroup(newUserGroup) == null) {
				LOGGER.warn("The group '{}' for new users of OpenID Connect provider {} does not exist; user {} is "
						+ "created without it.", newUserGroup, connectOption.getIssuer(), userName);
			} else {
				UserGroupUtils.addUserToGroups(user, List.of(newUserGroup), groupIndex);
			}
		}
		return user;
	}

	private static List<String> getExtendedClaimNames(OpenIdAuthenticationOption connectOption) {
		String extendedProfileClaims = connectOption.getExtendedProfileClaims();
		if (StringUtils.isEmpty(extendedProfileClaims)) {
			return List.of();
		}
		return Arrays.stream(extendedProfileClaims.split(",")).map(String::trim).filter(name -> !name.isEmpty())
				.distinct().toList();
	}

	/** Builds the OpenID Connect claims request {@code {"userinfo": {"<claim>": null, ...}}}. */
	private static String buildClaimsRequest(List<String> claimNames) {
		JsonMapper mapper = new JsonMapper();
		ObjectNode request = mapper.createObjectNode();
		ObjectNode userinfo = request.putObject("userinfo");
		claimNames.forEach(userinfo::putNull);
		return mapper.writeValueAsString(request);
	}

	private static Map<String, Object> nullToEmpty(@Nullable Map<String, Object> map) {
		if (map == null) {
			return Map.of();
		}
		return map;
	}

	private static @Nullable String firstNonEmpty(@Nullable String first, @Nullable String second) {
		if (!StringUtils.isEmpty(first)) {
			return first;
		}
		if (!StringUtils.isEmpty(second)) {
			return second;
		}
		return null;
	}
}
