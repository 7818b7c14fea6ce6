package org.solmerio.engine.service.shared.client;

import com.melnevo.commons.service.client.ServiceCallException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jspecify.annotations.Nullable;

/**
 * Builds {@link ServiceClientCallable}s for plain GET, POST and PUT calls to a service URI. The body
 * of the request is written with an {@link ISerializationFormat}, the body of the response is read
 * with an {@link IDeserializationFormat}. A response whose status is not 2xx ends the call with a
 * {@link ServiceCallException} that carries the URI, status and response body.
 */
public final class HttpRequest {

	private HttpRequest() {
		// static helpers only
	}

	/**
	 * Runs the given call with the given client and closes the client afterwards.
	 *
	 * @see ServiceClientCallable#withHttpClient(CloseableHttpClient, ServiceClientCallable)
	 */
	public static <T> T withHttpClient(CloseableHttpClient httpClient, ServiceClientCallable<T> call)
			throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(httpClient, call);
	}

	/** Creates a GET call to the given URI that reads the response with the given format. */
	public static <R> ServiceClientCallable<R> get(IDeserializationFormat<R> deserializationFormat, String uri) {
		return client -> execute(client, new HttpGet(uri), deserializationFormat);
	}

	/** Creates a POST call without body to the given URI that reads the response with the given format. */
	public static <R> ServiceClientCallable<R> post(IDeserializationFormat<R> deserializationFormat, String uri) {
		return client -> execute(client, new HttpPost(uri), deserializationFormat);
	}

	/**
	 * Creates a POST call to the given URI that sends {@code data} written with the given
	 * serialization format and reads the response with the given deserialization format.
	 */
	public static <S, T extends S, R> ServiceClientCallable<R> post(ISerializationFormat<S> serializationFormat,
			T data, IDeserializationFormat<R> deserializationFormat, String uri) {
		return client -> {
			HttpPost request = new HttpPost(uri);
			setBody(request, serializationFormat, data);
			return execute(client, request, deserializationFormat);
		};
	}

	/**
	 * Creates a PUT call to the given URI that sends {@code data} written with the given
	 * serialization format and reads the response with the given deserialization format.
	 */
	public static <S, T extends S, R> ServiceClientCallable<R> put(ISerializationFormat<S> serializationFormat,
			T data, IDeserializationFormat<R> deserializationFormat, String uri) {
		return client -> {
			HttpPut request = new HttpPut(uri);
			setBody(request, serializationFormat, data);
			return execute(client, request, deserializationFormat);
		};
	}

	/** Writes the given data as body of the given request. */
	private static <S> void setBody(HttpEntityEnclosingRequestBase request, ISerializationFormat<S> format, S data)
			throws ServiceCallException {
		try {
			request.setEntity(new StringEntity(format.serialize(data),
					ContentType.create(format.getContentType(), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new ServiceCallException("Could not write the body of the request to " + request.getURI() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Executes the given request and reads the response body with the given format. An empty
	 * response is passed to the format as {@code null}.
	 */
	public static <R> R execute(HttpClient client, HttpUriRequest request, IDeserializationFormat<R> format)
			throws ServiceCallException {
		String acceptedContentType = format.getAcceptedContentType();
		if (acceptedContentType != null) {
			request.setHeader(HttpHeaders.ACCEPT, acceptedContentType);
		}
		String body;
		try {
			body = executeForBody(client, request);
		} catch (IOException e) {
			throw new ServiceCallException("Service call to " + request.getURI() + " failed: " + e.getMessage(), e);
		}
		try {
			return format.deserialize(body);
		} catch (IOException e) {
			throw new ServiceCallException("Could not read the response of " + request.getURI() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Executes the given request and returns the response body, which is {@code null} if the
	 * response has none. A status outside 2xx is thrown as {@link ServiceCallException}.
	 */
	private static @Nullable String executeForBody(HttpClient client, HttpUriRequest request)
			throws IOException, ServiceCallException {
		HttpResponse response = client.execute(request);
		try {
			HttpEntity entity = response.getEntity();
			String body = null;
			if (entity != null) {
				body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			}
			StatusLine statusLine = response.getStatusLine();
			int status = statusLine.getStatusCode();
			if (status < 200 || status >= 300) {
				throw new ServiceCallException(request.getURI(), statusLine.getReasonPhrase(), status, body);
			}
			return body;
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
