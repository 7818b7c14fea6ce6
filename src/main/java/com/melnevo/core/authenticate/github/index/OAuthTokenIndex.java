package com.melnevo.core.authenticate.github.index;

import java.io.Serializable;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The OAuth tokens GitHub issued for users when they logged in with a GitHub App, by GitHub login (stored encrypted);
 * used to act on their behalf (e.g. to read repository collaborators).
 */
@Index(name = OAuthTokenIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED }, valueClasses = {
		OAuthTokenIndex.OAuthToken.class })
public class OAuthTokenIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "github-oauth-tokens";

	private final ValueIndex<OAuthToken> tokens;

	/** Constructor. */
	public OAuthTokenIndex(IStore store) {
		super(store);
		tokens = ValueIndex.forSerializable(this.store);
	}

	/** Stores the token of the user. */
	public void setUserOAuthToken(String gitHubLogin, String token) throws StorageException {
		tokens.setValue(gitHubLogin, new OAuthToken(token, gitHubLogin));
	}

	/** Returns the token of the user, if any. */
	public Optional<OAuthToken> getUserOAuthToken(String gitHubLogin) throws StorageException {
		return Optional.ofNullable(tokens.getValue(gitHubLogin));
	}

	/** Removes the token of the user (e.g. when the user revoked the authorization). */
	public void removeUserOAuthToken(String gitHubLogin) throws StorageException {
		tokens.removeValue(gitHubLogin);
	}

	/** An OAuth token. */
	public static class OAuthToken implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String token;

		/** The GitHub login of the user the token was issued for. */
		private final @Nullable String username;

		/** Constructor. */
		public OAuthToken(String token) {
			this(token, null);
		}

		/** Constructor for the token of the user with the GitHub login. */
		public OAuthToken(String token, @Nullable String username) {
			this.token = token;
			this.username = username;
		}

		/** Returns the token. */
		public String getToken() {
			return token;
		}

		/** Returns the GitHub login of the user the token was issued for. */
		public @Nullable String getUsername() {
			return username;
		}
	}
}
