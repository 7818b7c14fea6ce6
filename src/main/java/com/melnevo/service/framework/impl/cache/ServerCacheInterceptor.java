package com.melnevo.service.framework.impl.cache;

import com.google.common.hash.Hashing;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.WriterInterceptor;
import jakarta.ws.rs.ext.WriterInterceptorContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the successful responses of cached resources (see {@link com.melnevo.service.framework.cache.Cache}) in an
 * in-memory cache, from which {@link ServerCacheHitFilter} answers later requests. The entity is buffered, so that
 * its ETag can be sent along with it.
 */
public class ServerCacheInterceptor implements WriterInterceptor, ContainerResponseFilter {

	/** The maximum number of cached responses; the least recently used ones are dropped first. */
	private static final int MAX_CACHE_ENTRIES = 1000;

	/** Request property set for responses that are answered from the cache. */
	private static final String CACHED_RESPONSE_PROPERTY = ServerCacheInterceptor.class.getName() + ".cached";

	/** Request property holding the status of the response. */
	private static final String STATUS_PROPERTY = ServerCacheInterceptor.class.getName() + ".status";

	/** Request property holding the cache key of the request. */
	private static final String KEY_PROPERTY = ServerCacheInterceptor.class.getName() + ".key";

	/** Request property holding the headers of the request. */
	private static final String HEADERS_PROPERTY = ServerCacheInterceptor.class.getName() + ".headers";

	/** Headers that are not stored, since the cached entity is stored unencoded. */
	private static final List<String> UNCACHED_HEADERS = List.of(HttpHeaders.CONTENT_ENCODING,
			HttpHeaders.CONTENT_LENGTH, HttpHeaders.ETAG);

	/** The cached responses by {@link #getCacheKey(ContainerRequestContext)}. */
	private static final Map<String, CacheEntry> CACHE = Collections
			.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
					return size() > MAX_CACHE_ENTRIES;
				}
			});

	/** Returns whether the response to the given request is served from the cache. */
	public static boolean isCachedResponse(ContainerRequestContext requestContext) {
		return Boolean.TRUE.equals(requestContext.getProperty(CACHED_RESPONSE_PROPERTY));
	}

	/** Marks the response to the given request as served from the cache. */
	/* package */ static void markAsCachedResponse(ContainerRequestContext requestContext) {
		requestContext.setProperty(CACHED_RESPONSE_PROPERTY, Boolean.TRUE);
	}

	/**
	 * Returns the key of the given request in the cache. Responses may depend on the permissions of the user, so the
	 * user is part of the key.
	 */
	/* package */ static String getCacheKey(ContainerRequestContext requestContext) {
		Principal user = requestContext.getSecurityContext() == null ? null
				: requestContext.getSecurityContext().getUserPrincipal();
		String username = user == null ? "" : user.getName();
		return requestContext.getMethod() + " " + requestContext.getUriInfo().getRequestUri() + " " + username;
	}

	/** Returns the cache entry for the given request, if present and not expired. */
	/* package */ static @Nullable CacheEntry lookup(ContainerRequestContext requestContext) {
		String key = getCacheKey(requestContext);
		CacheEntry entry = CACHE.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired()) {
			CACHE.remove(key);
			return null;
		}
		for (Map.Entry<String, List<String>> varyHeader : entry.getVaryHeaders().entrySet()) {
			if (!varyHeader.getValue().equals(requestContext.getHeaders().get(varyHeader.getKey()))) {
				return null;
			}
		}
		return entry;
	}

	/**
	 * Remembers the status of the response (only successful responses are cached), the cache key and the headers of
	 * the request for {@link #aroundWriteTo(WriterInterceptorContext)}.
	 */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		requestContext.setProperty(STATUS_PROPERTY, responseContext.getStatus());
		requestContext.setProperty(KEY_PROPERTY, getCacheKey(requestContext));
		requestContext.setProperty(HEADERS_PROPERTY, requestContext.getHeaders());
	}

	@Override
	public void aroundWriteTo(WriterInterceptorContext context) throws IOException {
		int expires = getMaxAge(context.getHeaders().getFirst(HttpHeaders.CACHE_CONTROL));
		if (Boolean.TRUE.equals(context.getProperty(CACHED_RESPONSE_PROPERTY))
				|| !Integer.valueOf(Response.Status.OK.getStatusCode()).equals(context.getProperty(STATUS_PROPERTY))
				|| expires <= 0) {
			context.proceed();
			return;
		}

		OutputStream originalStream = context.getOutputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		context.setOutputStream(buffer);
		context.proceed();
		byte[] response = buffer.toByteArray();

		EntityTag etag = new EntityTag(Hashing.murmur3_128().hashBytes(response).toString());
		context.getHeaders().putSingle(HttpHeaders.ETAG, etag);
		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>(context.getHeaders());
		UNCACHED_HEADERS.forEach(headers::remove);
		CACHE.put((String) context.getProperty(KEY_PROPERTY),
				new CacheEntry(headers, response, expires, etag, getVaryHeaders(context)));

		originalStream.write(response);
		context.setOutputStream(originalStream);
	}

	/** Returns the values of the request headers named in the {@code Vary} header of the response. */
	private static MultivaluedMap<String, String> getVaryHeaders(WriterInterceptorContext context) {
		MultivaluedMap<String, String> varyHeaders = new MultivaluedHashMap<>();
		@SuppressWarnings("unchecked")
		MultivaluedMap<String, String> requestHeaders = (MultivaluedMap<String, String>) context
				.getProperty(HEADERS_PROPERTY);
		for (Object vary : context.getHeaders().getOrDefault(HttpHeaders.VARY, List.of())) {
			for (String name : vary.toString().split(",")) {
				List<String> values = requestHeaders.get(name.trim());
				if (!StringUtils.isEmpty(name.trim()) && values != null) {
					varyHeaders.put(name.trim(), values);
				}
			}
		}
		return varyHeaders;
	}

	/** Returns the max-age of the given Cache-Control header value, or -1 if there is none. */
	private static int getMaxAge(@Nullable Object cacheControl) {
		if (cacheControl instanceof CacheControl control) {
			return control.getMaxAge();
		}
		if (cacheControl != null) {
			return CacheControl.valueOf(cacheControl.toString()).getMaxAge();
		}
		return -1;
	}
}
