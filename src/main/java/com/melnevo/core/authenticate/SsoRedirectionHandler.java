package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.option.AutomaticSsoLoginRedirectOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Decides where unauthenticated browsers are sent: if the automatic SSO login redirection is enabled and exactly one
 * single sign-on authenticator is configured, straight to its login; otherwise to the login page.
 */
public class SsoRedirectionHandler {

	/** The id of the option that enables the redirection. */
	private static final String REDIRECT_OPTION_ID = "ts.sso-login-redirect";

	/** The server options. */
	private final ServerOptionIndex serverOptionIndex;

	/** The pending single sign-on requests. */
	private final OAuthStateIndex oAuthStateIndex;

	/** Constructor. */
	public SsoRedirectionHandler(ServerOptionIndex serverOptionIndex, OAuthStateIndex oAuthStateIndex) {
		this.serverOptionIndex = serverOptionIndex;
		this.oAuthStateIndex = oAuthStateIndex;
	}

	/**
	 * Returns the URL of the single sign-on login to redirect to, or nothing if the browser should see the login page.
	 */
	public Optional<String> getRedirectUrl(@Nullable String target, URI baseUri, String sessionToken) {
		try {
			if (!ServerOptionRegistry.getInstance().getServerOption(REDIRECT_OPTION_ID,
					AutomaticSsoLoginRedirectOption.class, serverOptionIndex).isRedirectAutomatically()) {
				return Optional.empty();
			}
			Map<String, IOption> authenticators = new HashMap<>();
			for (ESsoAuthenticatorType type : ESsoAuthenticatorType.values()) {
				authenticators.putAll(ServerOptionRegistry.getServerMultiOptionAll(type.getOptionId(),
						serverOptionIndex));
			}
			if (authenticators.size() != 1) {
				return Optional.empty();
			}
			Map.Entry<String, IOption> authenticator = authenticators.entrySet().iterator().next();
			String authenticatorName = authenticator.getKey().substring(authenticator.getKey().indexOf('/') + 1);
			return ((ISsoAuthenticatorOption) authenticator.getValue()).buildRedirectionLink(authenticatorName,
					baseUri, target, sessionToken, oAuthStateIndex);
		} catch (StorageException e) {
			// Without the options, the login page is the safe fallback.
			return Optional.empty();
		}
	}
}
