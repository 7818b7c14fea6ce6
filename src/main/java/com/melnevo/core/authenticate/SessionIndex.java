package com.melnevo.core.authenticate;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The login sessions of the users, by session token. */
@Index(name = SessionIndex.INDEX_NAME, options = EStorageOption.ENCRYPTED)
public class SessionIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "sessions";

	/** The sessions by token. */
	private final ValueIndex<Session> delegate;

	/** Constructor. */
	public SessionIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the session with the given token, or {@code null} if there is none. */
	public @Nullable Session getSession(String token) throws StorageException {
		return delegate.getValue(token);
	}

	/** Stores the session under the token. */
	public void setSession(String token, Session session) throws StorageException {
		delegate.setValue(token, session);
	}

	/** Returns the expiration time (ms) of all sessions, by token. */
	public PairList<String, Long> getAllSessions() throws StorageException {
		return delegate.getAllEntries().mapSecond(session -> session.duration().expiration().toEpochMilli());
	}

	/** Removes the sessions with the given tokens. */
	public void removeSessions(Collection<String> tokens) throws StorageException {
		delegate.removeValues(tokens);
	}

	/** Removes all sessions of the user. */
	public void removeSessionsOfUser(String username, IMessageBroker messageBroker) throws StorageException {
		List<String> tokens = new ArrayList<>();
		delegate.getAllEntries().forEach((token, session) -> {
			if (session.username().equals(username)) {
				tokens.add(token);
			}
		});
		removeSessions(tokens);
		messageBroker.sendMessage(INDEX_NAME, "Sessions of " + username + " removed");
	}

	/**
	 * A login session of a user, with the token that requests must send to pass the CSRF check and a suffix naming
	 * how the session was created (e.g. from a bearer token), if not from a regular login.
	 */
	public record Session(String username, SessionDuration duration, String csrfToken, @Nullable String suffix)
			implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
