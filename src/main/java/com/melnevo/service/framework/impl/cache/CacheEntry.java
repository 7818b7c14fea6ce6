package com.melnevo.service.framework.impl.cache;

import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * An entry in the cache.
 */
public class CacheEntry {

	/** The response as a byte array. */
	private final byte[] response;

	/** The expiration time in seconds. */
	private final int expires;

	/** The time when this entry was created. */
	private final long timestamp = System.currentTimeMillis();

	/** The headers. */
	private final MultivaluedMap<String, Object> headers;

	/** Headers that the cache depends on, i.e. the values must also be the same for a hit. */
	private final MultivaluedMap<String, String> varyHeaders;

	/** The ETag. */
	private final EntityTag etag;

	/** Constructor. */
	public CacheEntry(MultivaluedMap<String, Object> headers, byte[] response, int expires, EntityTag etag,
			MultivaluedMap<String, String> varyHeaders) {
		// Both maps are copied, so later changes to the caller's maps do not alter the entry; the
		// byte array is not copied.
		this.headers = new MultivaluedHashMap<>(headers);
		this.response = response;
		this.expires = expires;
		this.etag = etag;
		this.varyHeaders = new MultivaluedHashMap<>(varyHeaders);
	}

	/** Returns the seconds that this entry is still valid. */
	public int getExpirationInSeconds() {
		// Can go negative once expired; e.g. expires 60, created 75 s ago gives -15. Whole seconds
		// are truncated.
		return expires - (int) ((System.currentTimeMillis() - timestamp) / 1000);
	}

	/** Returns whether the expire time of the cached response is exceeded. */
	public boolean isExpired() {
		// Multiplied as long to avoid int overflow; e.g. expires 60 means expired at 60000 ms age
		// or more.
		return System.currentTimeMillis() - timestamp >= expires * 1000L;
	}

	/** Returns the ETag. */
	public EntityTag getEtag() {
		return etag;
	}

	/** Returns the response. */
	public byte[] getResponse() {
		return response;
	}

	/** Returns the headers. */
	public MultivaluedMap<String, Object> getHeaders() {
		return headers;
	}

	/** Returns the headers that the response depends on. */
	public MultivaluedMap<String, String> getVaryHeaders() {
		return varyHeaders;
	}
}
