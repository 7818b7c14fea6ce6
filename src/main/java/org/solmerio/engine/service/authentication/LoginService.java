package org.solmerio.engine.service.authentication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.BearerAuthenticationHelper;
import com.melnevo.core.authenticate.SecurityUtils;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKeyHandler;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.logging.AuditLogs;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.text.ParseException;
import java.time.Duration;
import java.util.Arrays;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.utils.XXHashUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Web service for logins.
 *
 * @see ApiBase
 */
@Path("api/auth/login")
public class LoginService extends ApiBase {

	/**
	 * A bearer login session lasts one hour, independent of the stayLoggedIn choice used for
	 * password logins.
	 */
	private static final Duration JWT_LOGIN_SESSION_DURATION = Duration.ofHours(1);

	/**
	 * Plain object for submission of credentials. Used by {@link LoginService}.
	 */
	public static final class Credentials {

		/** Username. */
		@JsonProperty("username")
		public String username;

		/** Password. */
		@JsonProperty("password")
		@Schema(implementation = String.class)
		public char[] password;

		/** Should the session be kept alive by the client? */
		@JsonProperty("stayLoggedIn")
		public boolean stayLoggedIn;

		/** Creates JAXB/JSON ready empty instance. */
		public Credentials() {
			// empty constructor for JAXB/JSON
		}

		/** @see Credentials */
		public Credentials(String username, String password, boolean stayLoggedIn) {
			this.username = username;
			// The password is kept as a char array so it can be zeroed after use, which a String
			// cannot.
			this.password = password == null ? null : password.toCharArray();
			this.stayLoggedIn = stayLoggedIn;
		}
	}

	/**
	 * Performs the login of a user.
	 */
	@POST
	@Operation(summary = "Performs the login of a user.", description = "Authenticates the user based on given credentials and returns a session cookie in case of success.")
	@RequiresNoLogin
	public Response performLogin(@RequestBody Credentials credentials, @Context HttpHeaders httpHeaders)
			throws StorageException {
		User user = authenticateUserViaPassword(credentials);

		return serviceInfo.getAuthenticationRequestHandler().createSessionCookieHeader(user,
				Response.noContent(),
				httpHeaders, serviceInfo.getServerConfiguration(), openGlobalIndex(SessionIndex.class),
				credentials.stayLoggedIn);
	}

	/**
	 * Performs the login with a short-lived JWT token.
	 */
	@GET
	@Path("jwt")
	@Operation(summary = "Performs the login using a short lived authentication token.", description = "Authenticates the user based on a JSON web token.")
	@RequiresNoLogin
	@Hidden
	public Response performJwtLogin(@QueryParam("token") String token,
			@QueryParam("redirect") String redirectLocation, @Context HttpHeaders httpHeaders) throws StorageException {
		try {
			User user = BearerAuthenticationHelper.getAdminLoginInstance()
					.orElseThrow(() -> new BadRequestException("Administration login is not enabled"))
					.getUserFromJwt(token, BearerAuthenticationHelper.EJwtTokenType.LOGIN);
			// Reuse is checked only after the JWT has been validated, so a malformed or forged
			// token never consumes a counter slot.
			preventTokenReuse(token);

			Response.ResponseBuilder response = Response.noContent();
			if (redirectLocation != null) {
				response = createRedirectResponseBuilder(redirectLocation);
			}

			return serviceInfo.getAuthenticationRequestHandler().createSessionCookieHeader(user, response,
					httpHeaders.getRequestHeaders(), serviceInfo.getServerConfiguration(),
					openGlobalIndex(SessionIndex.class), JWT_LOGIN_SESSION_DURATION, "BEARER");
		} catch (ParseException | JOSEException | BadJOSEException e) {
			// Parse and signature failures are reported as a bad request rather than a server
			// error.
			throw new BadRequestException("Invalid token", e);
		}
	}

	/**
	 * Ensures that a token can only be redeemed a single time.
	 */
	private void preventTokenReuse(String token) {
		// The broker counter starts at zero, so only the first redemption of a given token sees 0
		// and passes; every later call sees a higher value and is rejected. The token is hashed
		// with xxhash64 so the raw token is never used as a counter key.
		if (getIndexLayer().getMessageBroker().getAndIncrementCounterValue("jwt-login:" + XXHashUtils.xxhash64(token))
				!= 0) {
			throw new BadRequestException("Reuse of tokens is not allowed!");
		}
	}

	/**
	 * Authenticates the user based on username and password.
	 */
	private User authenticateUserViaPassword(Credentials credentials) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		// The password chars are wiped before the authenticator runs and the derived bytes after
		// it returns or throws, so no plaintext copy outlives this call.
		User user = wipeAfterUse(credentials.password, passwordBytes -> AuthenticationManager.getInstance()
				.authenticate(credentials.username, passwordBytes, userIndex, optionIndex, true));

		// Unknown user and wrong password give the same message, so the response does not reveal
		// which one failed.
		if (user == null) {
			throw new BadRequestException("Invalid username or password");
		}

		if (serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userAuthentication(user.getUsername());
		}

		return user;
	}

	/**
	 * Authenticates the user based on given password or encrypted access key, and returns an access key for future
	 * authentication. If a password is provided, a new access key is generated.
	 */
	@Path("access-key")
	@POST
	@Operation(summary = "Returns the access key of a user.", description = "Authenticates the user based on given credentials which can be either the password or an existing access key. "
			+ " Generates and returns a new access key if a password has been provided.", tags = {"Users"})
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@RequiresNoLogin
	public String authenticateWithPasswordOrAccessKey(@RequestBody Credentials credentials) throws StorageException {
		if (credentials.password == null) {
			throw new BadRequestException("Invalid username or password");
		}

		// The password field is tried first as an existing access key; only if that fails is it
		// treated as a real password. This reads the chars before authenticateUserViaPassword
		// wipes them.
		User user = serviceInfo.getAuthenticationRequestHandler().authenticateViaEncryptedAccessToken(
				credentials.username, new String(credentials.password));
		if (user != null) {
			// An existing key is returned unchanged, so a new key is only ever generated after a
			// password login.
			return new String(credentials.password);
		}

		user = authenticateUserViaPassword(credentials);

		EncryptedAccessKeyIndex accessKeyIndex = openGlobalIndex(EncryptedAccessKeyIndex.class);
		return AccessKeyHandler.createAndStoreEncryptedAccessKey(user.getUsername(), accessKeyIndex);
	}

	/**
	 * Converts a password chars to a byte-array. Wipes the password and password bytes after use.
	 *
	 * @param password A {@code char[]} containing the password to consume. Will be wiped.
	 * @param passwordBytesConsumer The consumer.
	 * @return The result of the consumer.
	 */
	public static <E extends Exception, R> R wipeAfterUse(char[] password,
														   FunctionWithException<byte[], R, E> passwordBytesConsumer)
			throws E {
		// The bytes are derived before the chars are zeroed; swapping these steps would hand the
		// authenticator an all-zero password.
		byte[] passwordBytes = SecurityUtils.asByteArray(password);
		if (password != null) {
			Arrays.fill(password, '\0');
		}

		try {
			return passwordBytesConsumer.apply(passwordBytes);
		} finally {
			// A null password yields no bytes to wipe, so both wipes guard against null.
			if (passwordBytes != null) {
				Arrays.fill(passwordBytes, (byte) 0);
			}
		}
	}
}
