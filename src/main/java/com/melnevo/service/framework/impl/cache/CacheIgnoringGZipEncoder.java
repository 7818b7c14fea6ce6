/*
 * Provides gzip and x-gzip content coding. Request bodies are always gunzipped. For responses, the
 * current request is fetched through the injected provider on each call. Bodies that
 * ServerCacheInterceptor marks as cached are passed through unchanged, and server-sent event
 * streams are compressed with sync flushing.
 */
package com.melnevo.service.framework.impl.cache;

import com.melnevo.service.framework.impl.sse.SseFeature;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.glassfish.jersey.spi.ContentEncoder;

/**
 * Variant of Jersey's own <code>GZipEncoder</code> that does not compress cached responses. SSE responses
 * are compressed with sync flushing.
 */
@Provider
@Priority(Priorities.ENTITY_CODER)
public class CacheIgnoringGZipEncoder extends ContentEncoder {

	@Context
	private jakarta.inject.Provider<ContainerRequestContext> requestProvider;

	public CacheIgnoringGZipEncoder() {
		super("gzip", "x-gzip");
	}

	@Override
	public InputStream decode(String contentEncoding, InputStream encodedStream) throws IOException {
		return new GZIPInputStream(encodedStream);
	}

	@Override
	public OutputStream encode(String contentEncoding, OutputStream entityStream) throws IOException {
		ContainerRequestContext requestContext = (requestProvider.get());
		if (ServerCacheInterceptor.isCachedResponse(requestContext)) {
			// cached responses are passed through uncompressed
			return entityStream;
		} else {
			// With syncFlush true, each flush of the GZIP stream pushes out the compressed bytes
			// it has so far, so event data reaches the client without waiting for the deflater's
			// buffer to fill.
			boolean syncFlush = SseFeature.isSseResponse(requestContext);
			return new GZIPOutputStream(entityStream, syncFlush);
		}
	}
}
