package com.melnevo.core.authenticate.index;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The pending single sign-on requests: the id of each request (the OAuth state or SAML request id) with the SSO
 * session (cookie) of the browser that started it. Each request can be used once and expires after ten minutes.
 */
@Index(name = OAuthStateIndex.INDEX_NAME)
public class OAuthStateIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "oauth-states";

	/** How long a request stays valid (ms). */
	private static final long VALIDITY_MILLIS = 10 * 60 * 1000;

	/** The pending requests by request id. */
	private final ValueIndex<PendingRequest> delegate;

	/** Constructor. */
	public OAuthStateIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores a request started from the browser with the given SSO session. */
	public void storeState(String requestId, String sessionId) throws StorageException {
		delegate.setValue(requestId, new PendingRequest(sessionId, System.currentTimeMillis() + VALIDITY_MILLIS));
	}

	/**
	 * Removes the request and returns the SSO session that started it, or {@code null} if the request is unknown,
	 * expired or used before.
	 */
	public @Nullable String validateAndConsume(String requestId) throws StorageException {
		return delegate.computeLocked(requestId, () -> {
			PendingRequest request = delegate.getValue(requestId);
			if (request == null) {
				return null;
			}
			delegate.removeValue(requestId);
			if (request.expiration() < System.currentTimeMillis()) {
				return null;
			}
			return request.sessionId();
		});
	}

	/** A pending request. */
	private record PendingRequest(String sessionId, long expiration) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
