package com.melnevo.core.authenticate.index;

import com.melnevo.commons.service.client.ServiceCallException;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Caches access tokens of external services (e.g. GitHub installation tokens) by key until they expire or reach the
 * maximal age the caller allows. The tokens are stored encrypted.
 */
@Index(name = AccessTokenIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED }, valueClasses = {
		AccessTokenIndex.AccessToken.class, AccessTokenIndex.CachedToken.class })
public class AccessTokenIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "access-tokens";

	/** Tokens are renewed this long before they expire. */
	private static final Duration EXPIRY_MARGIN = Duration.ofMinutes(1);

	/** The cached tokens by key. */
	private final ValueIndex<CachedToken> tokens;

	/** Constructor. */
	public AccessTokenIndex(IStore store) {
		super(store);
		tokens = ValueIndex.forSerializable(this.store);
	}

	/**
	 * Returns the cached token of the key if it is still valid and younger than the maximal age; otherwise requests a
	 * new one with the supplier and caches it.
	 */
	public String getOrCreateToken(String key, Duration maxAge,
			SupplierWithException<AccessToken, ServiceCallException> tokenSupplier)
			throws ServiceCallException, StorageException {
		Lock lock = obtainStoreLock("access-token:" + key);
		lock.lock();
		try {
			Instant now = Instant.now();
			CachedToken cached = tokens.getValue(key);
			if (cached != null && cached.isValidAt(now, maxAge)) {
				return cached.token().token();
			}
			AccessToken token = tokenSupplier.get();
			tokens.setValue(key, new CachedToken(token, now));
			return token.token();
		} finally {
			lock.unlock();
		}
	}

	/** Like {@link #getOrCreateToken(String, Duration, SupplierWithException)} with the maximal age in seconds. */
	public String getOrCreateToken(String key, long maxAgeSeconds,
			SupplierWithException<AccessToken, ServiceCallException> tokenSupplier)
			throws ServiceCallException, StorageException {
		return getOrCreateToken(key, Duration.ofSeconds(maxAgeSeconds), tokenSupplier);
	}

	/** Removes the cached token of the key (e.g. after the service rejected it). */
	public void removeToken(String key) throws StorageException {
		tokens.removeValue(key);
	}

	/** Returns the cached token of the key, if any (regardless of its validity). */
	public @Nullable AccessToken getToken(String key) throws StorageException {
		CachedToken cached = tokens.getValue(key);
		return cached == null ? null : cached.token();
	}

	/** An access token with the time at which it expires. */
	public record AccessToken(String token, Instant expiry) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Creates a token expiring at the given epoch milliseconds. */
		public AccessToken(String token, long expiryEpochMillis) {
			this(token, Instant.ofEpochMilli(expiryEpochMillis));
		}
	}

	/** A cached token with the time it was cached. */
	public record CachedToken(AccessToken token, Instant createdAt) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Whether the token can still be used at the time for the maximal age. */
		private boolean isValidAt(Instant now, Duration maxAge) {
			return now.isBefore(token.expiry().minus(EXPIRY_MARGIN)) && now.isBefore(createdAt.plus(maxAge));
		}
	}
}
