package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.appleconnect.AppleConnectAuthenticationOption;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service handling the response of the AppleConnect authentication.
 */
@Hidden
@Path("api/auth/apple-connect")
public class AppleConnectAuthenticationService extends SsoAuthenticationServiceBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Apple connect person id attribute (which can be used as
	 * identifier for the user).
	 */
	private static final String PERSON_ID_ATTRIBUTE = "prsId";

	/**
	 * Apple connect account name attribute (just for debug log
	 * messages).
	 */
	private static final String APPLE_CONNECT_ACCOUNT_NAME_ATTRIBUTE = "acAccountName";

	/**
	 * Value of the Apple Connect "func" parameter listing the attributes that
	 * should be returned from the validation cookie call.
	 */
	public static final String FUNCTIONS_PARAMETER = StringUtils.concat(
			Arrays.asList(PERSON_ID_ATTRIBUTE, APPLE_CONNECT_ACCOUNT_NAME_ATTRIBUTE),
			";");

	/**
	 * Name of system property to choose a different (or combination) of IP address resolution mechanisms for determining the client IP to verify.
	 * Default is to use X-Forwarded-For header first.
	 */
	private static final String IP_RESOLVER_SYSTEM_PROPERTY_NAME = "com.melnevo.auth.apple-connect.ip-resolvers";

	/**
	 * Name of system property to enable/disable logging output of resolved IP addresses.
	 * Disabled by default.
	 */
	private static final String IP_RESOLVER_LOGGING_SYSTEM_PROPERTY_NAME = "com.melnevo.auth.apple-connect.ip-resolvers.logging";

	private static final Map<String, IpAddressResolver> IP_ADDRESS_RESOLVERS = new HashMap<>();

	/**
	 * The order in which to attempt to resolve the client IP address.
	 * By default, the X-Forwarded-For-header is used, falling back to using the direct request IP when no such header is set.
	 */
	private static final String[] IP_ADDRESS_RESOLUTION_ORDER;

	/**
	 * If true, logs all resolved IP addresses and the resolvers used to resolve that IP address
	 */
	private static final boolean LOG_IP_ADDRESS_RESOLUTION;

	private interface IpAddressResolver {
		Optional<String> resolveIpAddress(HttpHeaders headers, HttpServletRequest request);
	}

	static {
		IP_ADDRESS_RESOLVERS.put("x-forwarded-for", (headers, request) -> {
			// Reverse proxies set the X-Forwarded-For header to the IP address of the client.
			String forwardedFor = headers.getHeaderString("X-Forwarded-For");
			if (!StringUtils.isEmpty(forwardedFor)) {
				// X-Forwarded-For is a comma-separated list of values of all reverse proxies in between client and server.
				// The last one in the list is the one appended by the reverse proxy nearest to this server.
				String ip = StringUtils.getLastPart(forwardedFor, ',').trim();
				// Expect only IP addresses for this rudimentary validation
				if (ip.matches("[0-9.]+")) {
					return Optional.of(ip);
				}
			}
			return Optional.empty();
		});
		IP_ADDRESS_RESOLVERS.put("direct", (headers, request) -> Optional.of(request.getRemoteAddr()));

		IP_ADDRESS_RESOLUTION_ORDER = System.getProperty(IP_RESOLVER_SYSTEM_PROPERTY_NAME,
				"x-forwarded-for,direct").toLowerCase().split(",");
		LOG_IP_ADDRESS_RESOLUTION = Boolean.getBoolean(IP_RESOLVER_LOGGING_SYSTEM_PROPERTY_NAME);
	}

	/**
	 * Response object for validation cookie call to Apple Connect.
	 */
	@SuppressWarnings("unused")
	private static class AppleConnectValidationResponse {

		/** Status (0 means verification was successful). */
		@JsonProperty("status")
		public int status;

		/** Person id. */
		@JsonProperty(PERSON_ID_ATTRIBUTE)
		public String prsId;

		/** Account name (just for debug log messages). */
		@JsonProperty(APPLE_CONNECT_ACCOUNT_NAME_ATTRIBUTE)
		public String acAccountName;
	}

	/**
	 * Handles the login response from AppleConnect. This happens after the user
	 * authenticated to AppleConnect successfully. This method checks whether the
	 * user exists in Melnevo and redirects the user to either the dashboard or
	 * (if provided) the provided redirection target, with the cookie for a valid
	 * session set.
	 */
	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the response of the AppleConnect authentication.", description = "Redirects the user to the redirection target or, if not set, to the dashboard perspective.")
	@RequiresNoLogin
	public Response authenticate(
			@Parameter(description = "The target to redirect to after a successfull login.")
			@QueryParam("redirection-target")
			String redirectionTarget,
			@Parameter(description = "The name of the AppleConnect option to use. If empty, only one connection is expected to be specified and this will be used.")
			@QueryParam("name")
			String serverName,
			@Context
			HttpHeaders headers,
			@Context
			HttpServletRequest request) throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		AppleConnectAuthenticationOption option = AuthenticationToolUtils.determineConnectOption(
				ESsoAuthenticatorType.APPLE_CONNECT.getOptionId(), serverName, optionIndex,
				AppleConnectAuthenticationOption.class).getSecond();

		Cookie cookie = headers.getCookies().get(option.getCookieName());
		if (cookie == null) {
			String message = "AppleConnect authentication cookie not present!";
			LOGGER.error(message);
			throw new BadRequestException(AuthenticationToolUtils.appendAlternativeLoginText(message));
		}

		String clientIpAddress = determineClientIpAddress(headers, request);
		AppleConnectValidationResponse validationResponse = validateCookie(option, cookie, clientIpAddress);
		if (validationResponse.status != 0) {
			String message = "Validation of authentication cookies failed. Error status: " + validationResponse.status;
			LOGGER.error(message);
			throw new BadRequestException(AuthenticationToolUtils.appendAlternativeLoginText(message));
		}

		// Here the server may check if the userId is authorized by some
		// additional application logic
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		Optional<User> user = userIndex.getUserForUidNumber(validationResponse.prsId);
		if (user.isEmpty()) {
			String message = "User " + validationResponse.acAccountName + " with person ID " + validationResponse.prsId
					+ " doesn't exist in Melnevo.";
			LOGGER.error(message);
			throw new NotFoundException(AuthenticationToolUtils.appendAlternativeLoginText(message));
		}
		if (redirectionTarget != null) {
			redirectionTarget = URLDecoder.decode(redirectionTarget, StandardCharsets.UTF_8);
		}
		Response response = buildSsoResponse(user.get(), redirectionTarget);
		LOGGER.info("Successfully logged in user: {}", user::toString);
		return response;
	}

	private static String determineClientIpAddress(HttpHeaders headers, HttpServletRequest request) {
		PairList<String, IpAddressResolver> resolvers = new PairList<>();
		for (String resolverName : IP_ADDRESS_RESOLUTION_ORDER) {
			IpAddressResolver resolver = IP_ADDRESS_RESOLVERS.get(resolverName);
			if (resolver == null) {
				throw new InternalServerErrorException(
						"Server misconfigured: Unknown IP address resolver of name " + resolverName);
			}
			resolvers.add(resolverName, resolver);
		}

		if (LOG_IP_ADDRESS_RESOLUTION) {
			resolvers.forEach((name, resolver) -> LOGGER
					.info("Client IP address using resolver '" + name + "': " + resolver.resolveIpAddress(headers,
							request)));
		}

		// Takes the IP resolver with the highest precedence still returning an IP.
		for (IpAddressResolver resolver : resolvers.getSecondList()) {
			Optional<String> ipAddress = resolver.resolveIpAddress(headers, request);
			if (ipAddress.isPresent()) {
				return ipAddress.get();
			}
		}
		throw new BadRequestException(AuthenticationToolUtils.appendAlternativeLoginText(
				"No configured resolver could determine client IP address!"));
	}

	/** Validate cookie by calling Apple Connect server. */
	private static AppleConnectValidationResponse validateCookie(AppleConnectAuthenticationOption option,
			Cookie cookie, String clientIpAddress) throws BadRequestException {
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DurationUtils.ONE_MINUTE.toMillis()).build()) {
			HttpPost request = new HttpPost(option.getValidationUrl());
			List<NameValuePair> parameters = new ArrayList<>();
			parameters.add(new BasicNameValuePair("cookie", cookie.getValue()));
			parameters.add(new BasicNameValuePair("ip", clientIpAddress));
			parameters.add(new BasicNameValuePair("appId", option.applicationId));
			parameters.add(new BasicNameValuePair("appAdminPassword", option.applicationAdminPassword));
			parameters.add(new BasicNameValuePair("format", "json"));
			parameters.add(new BasicNameValuePair("func", FUNCTIONS_PARAMETER));
			request.setEntity(new UrlEncodedFormEntity(parameters));

			CloseableHttpResponse response = httpclient.execute(request);
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "AppleConnect",
					new URI(option.getValidationUrl()), BadRequestException::new);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new BadRequestException(AuthenticationToolUtils
						.appendAlternativeLoginText("AppleConnect response did not contain a message entity."));
			}
			return JsonUtils.deserializeFromJson(EntityUtils.toString(entity), AppleConnectValidationResponse.class);
		} catch (IOException | URISyntaxException | JsonSerializationException | ParseException e) {
			throw new BadRequestException(e);
		}
	}
}
