package com.melnevo.commons.service.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionMap;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.version.Version;

import com.melnevo.index.admin.ServerDetails;

/**
 * Builds the URIs of the REST services of a Melnevo server for clients. Global services live under
 * {@code <server>/api/<service>}, project services under {@code <server>/api/projects/<project>/<service>}; with an
 * API version, {@code /api/} becomes {@code /api/v<major>.<minor>/}.
 * <p>
 * The trailing parameters of the builder methods are either path segments (strings, appended URL-encoded after the
 * service) or query parameters: {@link Pair}s of name and value, maps from names to values and collection maps (e.g.
 * a {@code ListMap}) from names to several values.
 */
public final class ServiceClientUris {

	/** The path of the REST API below the server URL. */
	private static final String API_PATH = "api/";

	/** The path of the project services below the API path. */
	private static final String PROJECTS_PATH = "projects/";

	/** The name of the query parameter for commits. */
	private static final String COMMIT_PARAMETER = "t";

	private ServiceClientUris() {
		// static methods only
	}

	/** Returns the URI of the given unversioned global service. */
	public static String getGlobal(String serviceName, ServerDetails server, Object... parameters) {
		return build(getApiBase(server, null) + serviceName, parameters);
	}

	/** Returns the URI of the given global service in the given API version. */
	public static String getGlobal(String serviceName, ServerDetails server, Version apiVersion,
			Object... parameters) {
		return build(getApiBase(server, apiVersion) + serviceName, parameters);
	}

	/** Returns the URI of the given unversioned service of the given project. */
	public static String getProject(String serviceName, ServerDetails server, String projectId,
			Object... parameters) {
		return build(getApiBase(server, null) + PROJECTS_PATH + UrlUtils.encodePathSegment(projectId) + "/"
				+ serviceName, parameters);
	}

	/** Returns the URI of the given service of the given project in the given API version. */
	public static String getProject(String serviceName, ServerDetails server, Version apiVersion, String projectId,
			Object... parameters) {
		return build(getApiBase(server, apiVersion) + PROJECTS_PATH + UrlUtils.encodePathSegment(projectId) + "/"
				+ serviceName, parameters);
	}

	/** Returns the query parameter that passes the given commit to a service. */
	public static Pair<String, String> createCommitDescriptorOption(CommitDescriptor commit) {
		return Pair.createPair(COMMIT_PARAMETER, commit.toServiceCallFormat());
	}

	/**
	 * Returns the query string (starting with "?", or empty if there are no parameters) of the given alternating
	 * names and values, e.g. {@code ("t", "master:HEAD", "id", "4")} gives {@code ?t=master%3AHEAD&id=4}.
	 *
	 * @throws IllegalArgumentException if the number of strings is odd
	 */
	public static String createOptionString(String... namesAndValues) {
		if (namesAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("Expected pairs of names and values, but got "
					+ namesAndValues.length + " strings");
		}
		List<ImmutablePair<String, String>> options = new ArrayList<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			options.add(Pair.createPair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return toQueryString(options);
	}

	/** Returns the URL of the API of the given server ("…/api/" or "…/api/v<major>.<minor>/"). */
	private static String getApiBase(ServerDetails server, @Nullable Version apiVersion) {
		String url = server.getUrl();
		if (!url.endsWith("/")) {
			url += "/";
		}
		if (apiVersion == null) {
			return url + API_PATH;
		}
		return url + API_PATH + "v" + apiVersion.getMajor() + "." + apiVersion.getMinor() + "/";
	}

	/** Appends the path segments and the query string of the given parameters to the given service URI. */
	private static String build(String serviceUri, Object... parameters) {
		StringBuilder uri = new StringBuilder(serviceUri);
		List<ImmutablePair<String, String>> options = new ArrayList<>();
		for (Object parameter : parameters) {
			collectParameter(parameter, uri, options);
		}
		return uri + toQueryString(options);
	}

	/** Adds the given parameter as path segment to the URI or as query parameter(s) to the options. */
	private static void collectParameter(Object parameter, StringBuilder uri,
			List<ImmutablePair<String, String>> options) {
		switch (parameter) {
			case null -> {
				// absent optional parameters are skipped
			}
			case String pathSegment -> uri.append('/').append(UrlUtils.encodePathSegment(pathSegment));
			case ImmutablePair<?, ?> pair -> {
				if (pair.getSecond() != null) {
					options.add(Pair.createPair(String.valueOf(pair.getFirst()), String.valueOf(pair.getSecond())));
				}
			}
			case CollectionMap<?, ?, ?> collectionMap -> {
				for (Object key : collectionMap.getKeys()) {
					for (Object value : getCollection(collectionMap, key)) {
						options.add(Pair.createPair(String.valueOf(key), String.valueOf(value)));
					}
				}
			}
			case Map<?, ?> map -> map.forEach((key, value) -> {
				if (value != null) {
					options.add(Pair.createPair(String.valueOf(key), String.valueOf(value)));
				}
			});
			case Collection<?> collection -> collection.forEach(element -> collectParameter(element, uri, options));
			case Object[] array -> {
				for (Object element : array) {
					collectParameter(element, uri, options);
				}
			}
			default -> throw new IllegalArgumentException("Unsupported service parameter " + parameter + " of type "
					+ parameter.getClass().getName());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Collection<?> getCollection(CollectionMap collectionMap, Object key) {
		return (Collection<?>) collectionMap.getCollectionOrEmpty(key);
	}

	/** Returns "?name=value&…" (URL-encoded) or an empty string for no options. */
	private static String toQueryString(List<ImmutablePair<String, String>> options) {
		if (options.isEmpty()) {
			return "";
		}
		StringBuilder query = new StringBuilder();
		for (ImmutablePair<String, String> option : options) {
			query.append(query.isEmpty() ? '?' : '&');
			query.append(UrlUtils.encodeQueryParameter(option.getFirst())).append('=')
					.append(UrlUtils.encodeQueryParameter(option.getSecond()));
		}
		return query.toString();
	}
}
