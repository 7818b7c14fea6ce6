package com.melnevo.index.repository.git.gerrit;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.RestClientUtils;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import tools.jackson.core.type.TypeReference;

/**
 * Client for Gerrit's REST API. Authenticated requests use Gerrit's {@code /a/} URL space.
 */
public class GerritRestClient {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Gerrit prefixes all JSON responses with this line to prevent XSSI. */
	private static final String XSSI_PREFIX = ")]}'";

	/** Number of changes requested per page. */
	private static final int CHANGES_PAGE_SIZE = 200;

	private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	/** The base URL of the REST API (including {@code a/} if authenticated), ending with a slash. */
	private final HttpUrl apiBaseUrl;

	private final OkHttpClient client;

	/**
	 * @param uri
	 *            the URL of the Gerrit server
	 * @param cookies
	 *            cookies to send along (e.g. for a login proxy)
	 */
	public GerritRestClient(String uri, @Nullable String username, @Nullable String password, List<String> cookies,
			Duration readTimeout, ERestClientAuthenticationMode authenticationMode) {
		boolean authenticated = username != null && authenticationMode != ERestClientAuthenticationMode.NONE;
		String baseUri = StringUtils.ensureEndsWith(uri, "/");
		if (authenticated) {
			baseUri += "a/";
		}
		HttpUrl parsedUrl = HttpUrl.parse(baseUri);
		if (parsedUrl == null) {
			throw new IllegalArgumentException("Invalid Gerrit URL: " + uri);
		}
		this.apiBaseUrl = parsedUrl;
		ERestClientAuthenticationMode mode = ERestClientAuthenticationMode.NONE;
		if (authenticated) {
			mode = authenticationMode;
		}
		this.client = RestClientUtils.createHttpClientWithCookies(baseUri, StringUtils.emptyIfNull(username),
				StringUtils.emptyIfNull(password), cookies, (int) Math.max(1, readTimeout.toSeconds()), mode, null);
	}

	/** Returns all projects visible to the user. */
	public List<ProjectInfo> getProjects() throws ServiceCallException {
		HttpUrl url = apiBaseUrl.newBuilder().addPathSegment("projects").addPathSegment("").build();
		Map<String, ProjectInfo> projects = parse(get(url), new TypeReference<Map<String, ProjectInfo>>() {
		});
		return new ArrayList<>(projects.values());
	}

	/**
	 * Returns all changes matching the given query (e.g. {@code project:foo status:open}), requesting the given
	 * additional fields (e.g. {@code CURRENT_REVISION}).
	 */
	public List<ChangeInfo> queryChanges(String query, Collection<String> options) throws ServiceCallException {
		List<ChangeInfo> result = new ArrayList<>();
		boolean moreChanges = true;
		while (moreChanges) {
			HttpUrl.Builder urlBuilder = apiBaseUrl.newBuilder().addPathSegment("changes").addPathSegment("")
					.addQueryParameter("q", query).addQueryParameter("n", Integer.toString(CHANGES_PAGE_SIZE))
					.addQueryParameter("S", Integer.toString(result.size()));
			for (String option : options) {
				urlBuilder.addQueryParameter("o", option);
			}
			List<ChangeInfo> page = parse(get(urlBuilder.build()), new TypeReference<List<ChangeInfo>>() {
			});
			result.addAll(page);
			moreChanges = !page.isEmpty() && page.get(page.size() - 1).isMoreChanges();
		}
		return result;
	}

	/** Returns the change with the given number, with the given additional fields. */
	public ChangeInfo getChange(long changeNumber, Collection<String> options) throws ServiceCallException {
		HttpUrl.Builder urlBuilder = apiBaseUrl.newBuilder().addPathSegment("changes")
				.addPathSegment(Long.toString(changeNumber));
		for (String option : options) {
			urlBuilder.addQueryParameter("o", option);
		}
		return parse(get(urlBuilder.build()), new TypeReference<ChangeInfo>() {
		});
	}

	/** Posts a review (votes and comments) on the given patch set of the given change. */
	public void postReview(long changeNumber, long patchSetNumber, ReviewInput review) throws ServiceCallException {
		HttpUrl url = apiBaseUrl.newBuilder().addPathSegment("changes").addPathSegment(Long.toString(changeNumber))
				.addPathSegment("revisions").addPathSegment(Long.toString(patchSetNumber)).addPathSegment("review")
				.build();
		RequestBody body = RequestBody.create(JsonUtils.serializeToJSON(review), JSON_MEDIA_TYPE);
		execute(new Request.Builder().url(url).post(body).build());
	}

	/** Performs a GET request and returns the body without the XSSI prefix. */
	private String get(HttpUrl url) throws ServiceCallException {
		return execute(new Request.Builder().url(url).get().header("Accept", "application/json").build());
	}

	/** Executes the request and returns the body without the XSSI prefix. */
	private String execute(Request request) throws ServiceCallException {
		LOGGER.debug("Gerrit request: {} {}", request.method(), request.url());
		try (Response response = client.newCall(request).execute()) {
			String body = response.body().string();
			if (!response.isSuccessful()) {
				throw new ServiceCallException(request.url().uri(), response.message(), response.code(), body);
			}
			return stripXssiPrefix(body);
		} catch (IOException e) {
			throw new ServiceCallException("Gerrit request to " + request.url() + " failed: " + e.getMessage(), e);
		}
	}

	/** Removes Gerrit's XSSI protection prefix from a JSON response. */
	/* package */ static String stripXssiPrefix(String body) {
		String trimmed = body.stripLeading();
		if (trimmed.startsWith(XSSI_PREFIX)) {
			return trimmed.substring(XSSI_PREFIX.length());
		}
		return body;
	}

	private static <T> T parse(String json, TypeReference<T> type) throws ServiceCallException {
		try {
			return JsonUtils.deserializeFromJson(json, type);
		} catch (JsonSerializationException e) {
			throw new ServiceCallException("Could not parse the response of Gerrit: " + e.getMessage(), e);
		}
	}
}
