package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A GitHub App: used to access repositories of its installations and, if enabled, for single sign-on via OAuth.
 */
public class GitHubApplicationDescription implements ISsoAuthenticatorOption {

	private static final long serialVersionUID = 1L;

	/** The URL of public GitHub. */
	public static final String PUBLIC_GITHUB_URL = "https://github.com";

	/** The ID of the app. */
	@JsonProperty("appId")
	@OptionFieldDescription(name = "App ID")
	public String appId = "";

	/** The URL name (slug) of the app. */
	@JsonProperty("urlName")
	@OptionFieldDescription(name = "App URL name", description = "The name of the app in its URL, e.g. my-app for https://github.com/apps/my-app")
	public String urlName = "";

	/** The URL of the GitHub server. */
	@JsonProperty("serverUrl")
	@OptionFieldDescription(name = "Server URL", description = "The URL of the GitHub server, e.g. https://github.com or the URL of a GitHub Enterprise server")
	public String serverUrl = PUBLIC_GITHUB_URL;

	/** The private key of the app (PEM). */
	@JsonProperty("privateKey")
	@PasswordOption
	@MultilineOption
	@OptionFieldDescription(name = "Private key", description = "The private key of the app in PEM format")
	public String privateKey = "";

	/** The secret with which GitHub signs webhook payloads. */
	@JsonProperty("webhookSecret")
	@PasswordOption
	@OptionFieldDescription(name = "Webhook secret")
	public String webhookSecret = "";

	/** The OAuth client ID of the app. */
	@JsonProperty("clientId")
	@OptionFieldDescription(name = "Client ID")
	public String clientId = "";

	/** The OAuth client secret of the app. */
	@JsonProperty("clientSecret")
	@PasswordOption
	@OptionFieldDescription(name = "Client secret")
	public String clientSecret = "";

	/** Whether users may log in with the app. */
	@JsonProperty("useForSso")
	@OptionFieldDescription(name = "Use for single sign-on", dependentOptions = { "loginButtonDisplayName", "groups" })
	public boolean useForSso = false;

	/** The text of the login button. */
	@JsonProperty("loginButtonDisplayName")
	@OptionFieldDescription(name = "Login button text")
	public String loginButtonDisplayName = "Login with GitHub";

	/** The group users who log in with the app are added to. */
	@JsonProperty("groups")
	@OptionFieldDescription(name = "Group", description = "The group to which users who log in with this app are added")
	public String groups = "";

	/** Whether creating projects skips the check that the user is collaborator of the repository. */
	@JsonProperty("skipCollaboratorCheck")
	@OptionFieldDescription(name = "Skip collaborator check")
	public boolean skipCollaboratorCheck = false;

	/** Returns the URL of the REST API of the server, ending with a slash. */
	public String getApiServer() {
		if (isPublicGitHub()) {
			return "https://api.github.com/";
		}
		return StringUtils.ensureEndsWith(serverUrl, "/") + "api/v3/";
	}

	/** Returns whether the app lives on public GitHub. */
	public boolean isPublicGitHub() {
		return StringUtils.stripSuffix(serverUrl.trim(), "/").equalsIgnoreCase(PUBLIC_GITHUB_URL);
	}

	/** Returns the problem of the configuration, if any. */
	public Optional<String> validateApplication() {
		if (StringUtils.isEmpty(appId)) {
			return Optional.of("The app ID is missing.");
		}
		if (StringUtils.isEmpty(privateKey)) {
			return Optional.of("The private key of app " + appId + " is missing.");
		}
		if (useForSso && (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret))) {
			return Optional.of("Single sign-on with app " + appId + " needs client ID and client secret.");
		}
		return Optional.empty();
	}

	@Override
	public @Nullable String validate() {
		return validateApplication().orElse(null);
	}

	@Override
	public Optional<String> buildRedirectionLink(String authenticatorName, URI baseUri,
			@Nullable String redirectionTarget, String sessionToken, OAuthStateIndex oAuthStateIndex)
			throws StorageException {
		if (!useForSso) {
			return Optional.empty();
		}
		String csrfToken = OAuthStateUtils.generateOAuthRequestId();
		oAuthStateIndex.storeState(csrfToken, sessionToken);
		String state = new State(csrfToken, appId, serverUrl, redirectionTarget).toQueryString();
		return Optional.of(StringUtils.ensureEndsWith(serverUrl, "/") + "login/oauth/authorize?client_id="
				+ encode(clientId) + "&state=" + encode(state));
	}

	@Override
	public String getDisplayName() {
		return loginButtonDisplayName;
	}

	@Override
	public ESsoAuthenticatorType getAuthenticatorType() {
		return ESsoAuthenticatorType.GITHUB;
	}

	/** URL-encodes the value. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The state passed through GitHub's OAuth login: the CSRF token, the app and where to go after the login.
	 */
	public record State(String csrfToken, String appId, String serverUrl, @Nullable String redirectionTarget) {

		/** Encodes the state as query string. */
		public String toQueryString() {
			String query = "csrf=" + encode(csrfToken) + "&app=" + encode(appId) + "&server=" + encode(serverUrl);
			if (redirectionTarget != null) {
				query += "&target=" + encode(redirectionTarget);
			}
			return query;
		}

		/** Decodes a state encoded with {@link #toQueryString()}. */
		public static State fromQueryString(@Nullable String query) throws SolmeRioException {
			if (query == null) {
				throw new SolmeRioException("No state given.");
			}
			Map<String, String> values = new HashMap<>();
			for (String parameter : query.split("&")) {
				String[] nameAndValue = parameter.split("=", 2);
				if (nameAndValue.length == 2) {
					values.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
				}
			}
			if (!values.containsKey("csrf") || !values.containsKey("app") || !values.containsKey("server")) {
				throw new SolmeRioException("Invalid state: " + query);
			}
			return new State(values.get("csrf"), values.get("app"), values.get("server"), values.get("target"));
		}
	}
}
