package com.melnevo.index.requirements_tracing.tools.polarion.client;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Client of the REST API (v1) of a Polarion server. The server URL is the one of the Polarion application (e.g.
 * {@code https://host/polarion}); requests authenticate with a personal access token as bearer token.
 */
public class PolarionRestClient {

	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	private final String apiUrl;

	private final String accessToken;

	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT)
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/** Constructor. */
	public PolarionRestClient(String polarionUrl, String accessToken) {
		this.apiUrl = StringUtils.stripSuffix(polarionUrl, "/") + "/rest/v1";
		this.accessToken = accessToken;
	}

	/** Returns the work item types of the project. */
	public List<PolarionWorkItemType> fetchWorkItemTypes(String projectId)
			throws PolarionServerException, PolarionSessionException, InterruptedException {
		return fetchEnumerationOptions(projectId, "type", PolarionWorkItemType.class);
	}

	/** Returns the link roles between work items of the project. */
	public List<PolarionWorkItemLinkRole> fetchWorkItemLinkRoles(String projectId)
			throws PolarionServerException, PolarionSessionException, InterruptedException {
		return fetchEnumerationOptions(projectId, "workitem-link-role", PolarionWorkItemLinkRole.class);
	}

	/**
	 * Returns the work items (JSON:API resources with all fields) of the project that match the Lucene query,
	 * requested page by page ({@link MelnevoSystemProperties#POLARION_WORKITEM_PAGINATION_SIZE} items each).
	 */
	public List<JsonNode> fetchWorkItems(String projectId, String query)
			throws PolarionServerException, PolarionSessionException, InterruptedException {
		int pageSize = MelnevoSystemProperties.POLARION_WORKITEM_PAGINATION_SIZE.getValue();
		List<JsonNode> workItems = new ArrayList<>();
		for (int page = 1; ; page++) {
			JsonNode data = get("/projects/" + encode(projectId) + "/workitems?" + encode("fields[workitems]")
					+ "=@all&" + encode("page[size]") + "=" + pageSize + "&" + encode("page[number]") + "=" + page
					+ "&query=" + encode(query)).path("data");
			data.forEach(workItems::add);
			if (data.size() < pageSize) {
				return workItems;
			}
		}
	}

	/** Returns the options of the project's enumeration with the given name, for all work item types. */
	private <T> List<T> fetchEnumerationOptions(String projectId, String enumName, Class<T> optionType)
			throws PolarionServerException, PolarionSessionException, InterruptedException {
		JsonNode options = get("/projects/" + encode(projectId) + "/enumerations/~/" + enumName + "/~").path("data")
				.path("attributes").path("options");
		List<T> result = new ArrayList<>();
		try {
			for (JsonNode option : options) {
				result.add(JsonUtils.getJsonMapper().treeToValue(option, optionType));
			}
		} catch (JacksonException e) {
			throw new PolarionServerException("Unexpected enumeration '" + enumName + "' from Polarion: " + e.getMessage(), e);
		}
		return result;
	}

	/** Sends a GET to the path below the API URL and returns the parsed JSON answer. */
	private JsonNode get(String path) throws PolarionServerException, PolarionSessionException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl + path)).timeout(REQUEST_TIMEOUT)
				.header("Authorization", "Bearer " + accessToken).header("Accept", "application/json").GET().build();
		HttpResponse<String> response;
		try {
			response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new PolarionServerException("Could not connect to Polarion at " + apiUrl + ": " + e.getMessage(), e);
		}
		int status = response.statusCode();
		if (status == 401 || status == 403) {
			throw new PolarionSessionException("Polarion rejected the access token (HTTP " + status + ")");
		}
		if (status != 200) {
			throw new PolarionServerException("GET " + request.uri() + " failed (HTTP " + status + "): " + response.body());
		}
		try {
			return JsonUtils.getJsonMapper().readTree(response.body());
		} catch (JacksonException e) {
			throw new PolarionServerException("Polarion sent no valid JSON for " + request.uri(), e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
