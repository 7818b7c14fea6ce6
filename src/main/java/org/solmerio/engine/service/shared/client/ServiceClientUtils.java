package org.solmerio.engine.service.shared.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.index.admin.ServerDetails;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.ListMap;

/** Helpers for calling services of a remote server with Apache HttpClient. */
public final class ServiceClientUtils {

	private ServiceClientUtils() {
		// static helpers only
	}

	/**
	 * Creates an HTTP client for the given server. Requests send the server's user name and
	 * password (access key) as basic authentication with every request, use the server's timeout
	 * and the given user agent.
	 */
	public static CloseableHttpClient getHttpClient(ServerDetails server, String userAgent) {
		HttpClientBuilder builder = HttpClientUtils
				.createHttpClientBuilder(server.getTimeoutSeconds() * 1000L);
		builder.setUserAgent(userAgent);
		if (server.getUsername() != null) {
			String credentials = server.getUsername() + ":" + (server.getPassword() == null ? "" : server.getPassword());
			String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
			builder.setDefaultHeaders(List.of(new BasicHeader(HttpHeaders.AUTHORIZATION, "Basic " + encoded)));
		}
		return builder.build();
	}

	/**
	 * Returns the URL of the given service of the given project, ending with a slash, e.g.
	 * {@code https://host/p/my-project/findings/}.
	 */
	public static String getServiceUrl(ServerDetails server, String projectName, String serviceName) {
		StringBuilder url = new StringBuilder(server.getUrl());
		if (url.isEmpty() || url.charAt(url.length() - 1) != '/') {
			url.append('/');
		}
		return url.append("p/").append(encode(projectName)).append('/').append(serviceName).append('/').toString();
	}

	/**
	 * URL-encodes each segment of the given uniform path; the slashes between the segments are
	 * kept.
	 */
	public static String encodeUniformPath(String uniformPath) {
		String[] segments = uniformPath.split("/", -1);
		List<String> encoded = new ArrayList<>(segments.length);
		for (String segment : segments) {
			encoded.add(encode(segment));
		}
		return String.join("/", encoded);
	}

	/**
	 * Creates the query string, starting with {@code ?}, for the given options. A key with several
	 * values appears once per value. No options give the empty string.
	 */
	public static String createOptionString(@Nullable ListMap<String, String> options) {
		if (options == null || options.isEmpty()) {
			return "";
		}
		List<String> parameters = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : options.entrySet()) {
			for (String value : entry.getValue()) {
				parameters.add(encode(entry.getKey()) + "=" + encode(value));
			}
		}
		return "?" + String.join("&", parameters);
	}

	/**
	 * Creates the query string, starting with {@code ?}, from alternating keys and values, e.g.
	 * {@code createOptionString("offset", "3", "t", "main:HEAD")}.
	 *
	 * @throws IllegalArgumentException
	 *             if an odd number of strings is given
	 */
	public static String createOptionString(String... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Options must be given as key/value pairs, but got "
					+ keysAndValues.length + " strings");
		}
		ListMap<String, String> options = new ListMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			options.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		return createOptionString(options);
	}

	/**
	 * Executes the given request and reads the JSON response as the given class; a
	 * {@code String} result is returned as the plain response body.
	 */
	@SuppressWarnings("unchecked")
	public static <R> R executeRequest(HttpClient client, HttpUriRequest request, Class<R> resultClass)
			throws ServiceCallException {
		if (resultClass == String.class) {
			return (R) HttpRequest.execute(client, request, IDeserializationFormat.asUnspecifiedPlainText());
		}
		return HttpRequest.execute(client, request, IDeserializationFormat.fromJson(resultClass));
	}

	/** Returns the given array as list, or an empty list for {@code null}. */
	public static <T> List<T> arrayToList(T @Nullable [] array) {
		if (array == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(array);
	}

	/** Returns the given array as set that keeps the order, or an empty set for {@code null}. */
	public static <T> Set<T> arrayToSet(T @Nullable [] array) {
		if (array == null) {
			return Collections.emptySet();
		}
		return new LinkedHashSet<>(Arrays.asList(array));
	}

	/** URL-encodes the given string as UTF-8, with spaces as {@code %20}. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
