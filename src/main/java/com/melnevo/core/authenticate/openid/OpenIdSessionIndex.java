package com.melnevo.core.authenticate.openid;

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
import org.solmerio.lib.commons.collections.PairList;

/**
 * The OpenID Connect sessions of users: subject, session id and authenticator of their last login (for back-channel
 * logout and provider logout) and their ID and refresh tokens (for calls on their behalf). Stored encrypted.
 */
@Index(name = OpenIdSessionIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED }, valueClasses = {
		OpenIdSessionIndex.LoginData.class, String.class })
public class OpenIdSessionIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "openid-sessions";

	private static final String LOGIN_DATA_PREFIX = "login:";

	private static final String ID_TOKEN_PREFIX = "id-token:";

	private static final String REFRESH_TOKEN_PREFIX = "refresh-token:";

	private final ValueIndex<LoginData> loginData;

	private final ValueIndex<String> tokens;

	/** Constructor. */
	public OpenIdSessionIndex(IStore store) {
		super(store);
		loginData = ValueIndex.forSerializable(this.store);
		tokens = ValueIndex.forSerializable(this.store);
	}

	/** Stores the data of the user's login. */
	public void storeLoginDataForUser(String username, LoginData data) throws StorageException {
		loginData.setValue(LOGIN_DATA_PREFIX + username, data);
	}

	/** Returns the data of the user's last login, if any. */
	public Optional<LoginData> getLoginDataForUser(String username) throws StorageException {
		return Optional.ofNullable(loginData.getValue(LOGIN_DATA_PREFIX + username));
	}

	/** Stores the ID token of the user's last login. */
	public void storeIdTokenForUser(String username, String idToken) throws StorageException {
		tokens.setValue(ID_TOKEN_PREFIX + username, idToken);
	}

	/** Returns the ID token of the user, if any. */
	public Optional<String> getIdTokenForUser(String username) throws StorageException {
		return Optional.ofNullable(tokens.getValue(ID_TOKEN_PREFIX + username));
	}

	/** Stores the refresh token of the user. */
	public void storeRefreshTokenForUser(String username, String refreshToken) throws StorageException {
		tokens.setValue(REFRESH_TOKEN_PREFIX + username, refreshToken);
	}

	/** Returns the refresh token of the user, if any. */
	public Optional<String> getRefreshTokenForUser(String username) throws StorageException {
		return Optional.ofNullable(tokens.getValue(REFRESH_TOKEN_PREFIX + username));
	}

	/** Returns the user whose last login had the subject. */
	public Optional<String> getUserForSub(String subject) throws StorageException {
		return findUser(data -> subject.equals(data.getSubject()));
	}

	/** Returns the user whose last login had the session id. */
	public Optional<String> getUserForSid(String sessionId) throws StorageException {
		return findUser(data -> sessionId.equals(data.getSessionId()));
	}

	/** Removes all data of the user. */
	public void removeDataByUsername(String username) throws StorageException {
		loginData.removeValue(LOGIN_DATA_PREFIX + username);
		tokens.removeValue(ID_TOKEN_PREFIX + username);
		tokens.removeValue(REFRESH_TOKEN_PREFIX + username);
	}

	/** Returns the user whose login data matches. */
	private Optional<String> findUser(java.util.function.Predicate<LoginData> matcher) throws StorageException {
		PairList<String, LoginData> entries = loginData.getEntriesStartingWith(LOGIN_DATA_PREFIX);
		for (int i = 0; i < entries.size(); i++) {
			if (matcher.test(entries.getSecond(i))) {
				return Optional.of(entries.getFirst(i).substring(LOGIN_DATA_PREFIX.length()));
			}
		}
		return Optional.empty();
	}

	/** The data of a login with an OpenID Connect provider. */
	public static class LoginData implements Serializable {

		private static final long serialVersionUID = 1L;

		private final @Nullable String subject;

		private final @Nullable String sessionId;

		private final @Nullable String authenticatorName;

		/** Constructor. */
		public LoginData(@Nullable String subject, @Nullable String sessionId, @Nullable String authenticatorName) {
			this.subject = subject;
			this.sessionId = sessionId;
			this.authenticatorName = authenticatorName;
		}

		/** Returns the subject (user id at the provider). */
		public @Nullable String getSubject() {
			return subject;
		}

		/** Returns the session id at the provider, if it sent one. */
		public @Nullable String getSessionId() {
			return sessionId;
		}

		/** Returns the name of the authenticator (OpenID Connect configuration) used for the login. */
		public @Nullable String getAuthenticatorName() {
			return authenticatorName;
		}
	}
}
