package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.IOption;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Option interface for SSO authenticators
 */
@IndexValueClass(containedInBackup = true)
public interface ISsoAuthenticatorOption extends IOption {

	/**
	 * Returns the OAuth2 redirection link that allows telling OAuth2 whether the user can be redirects back to
	 * Melnevo or not.
	 */
	Optional<String> buildRedirectionLink(String authenticatorName, URI uri, @Nullable String username, String random,
			OAuthStateIndex oAuthStateIndex) throws StorageException;

	/**
	 * Returns the displayable name of the given authenticator.
	 */
	String getDisplayName();

	/**
	 * Returns the type of this authenticator
	 */
	ESsoAuthenticatorType getAuthenticatorType();
}
