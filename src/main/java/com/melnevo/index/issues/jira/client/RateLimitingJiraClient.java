package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.FieldDetails;
import com.melnevo.index.issues.jira.model.JiraPermission;
import com.melnevo.index.issues.jira.model.JiraProject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Issue tracker client that implements the Atlassian Jira REST API.
 */
/* package */ class RateLimitingJiraClient {

	/** Duration after which a connection timeout will occur when loading from Atlassian Jira. */
	private static final Duration TIMEOUT = DurationUtils.ONE_MINUTE;

	/** The URL of the Atlassian Jira server. */
	private final @NonNull String jiraUrl;

	/** Creates a new client for the specified Atlassian Jira server. */
	public RateLimitingJiraClient(@NonNull String jiraUrl) {
		this.jiraUrl = jiraUrl;
	}

	/**
	 * Performs a REST call to the Jira instance for retrieving entity information.
	 *
	 * @param username the username to connect with.
	 * @param password the password for the user.
	 * @param path     the REST API path component.
	 * @param cookies  the list of cookies to use for establishing a connection.
	 * @return JSON response as a string.
	 * @throws BugTrackerException on connection or response failure.
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	public String getEntityAsJsonString(String username, String password, String path, List<String> cookies)
			throws BugTrackerException, RescheduleRequestedException {
		return getEntityAsJsonString(username, password, path, cookies, CollectionUtils.emptyList());
	}

	private static final Logger LOGGER = LogManager.getLogger();
	private final RateLimiter rateLimiter = new RateLimiter();

	/**
	 * Performs a REST call to the Jira instance for retrieving entity information.
	 *
	 * @param username   the username to connect with.
	 * @param password   the password for the user.
	 * @param path       the REST API path component.
	 * @param cookies    the list of cookies to use for establishing a connection.
	 * @param parameters the query parameters for the URL.
	 * @return JSON response as a string.
	 * @throws BugTrackerException on connection or response failure.
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	private String getEntityAsJsonString(String username, String password, String path, List<String> cookies,
										 List<NameValuePair> parameters) throws BugTrackerException, RescheduleRequestedException {

		// A new client is built per call and closed on exit, so no connection is reused across
		// calls.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClientBuilder(TIMEOUT.toMillis()).build()) {
			URI uri = buildUri(path, parameters);
			HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);
			// The response is closed by try-with-resources before the client closes, so the body
			// must be fully read inside this block.
			try (CloseableHttpResponse response = rateLimiter.execute(httpclient, uri, new HttpGet(context))) {
				HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
				// Done before reading the body so that a response made for a different user is
				// rejected even with status 200.
				validateJiraResponseUsername(username, response);

				if (response.getEntity() == null) {
					throw new BugTrackerException("Jira response did not contain a message entity.");
				}

				// Reads the whole body into memory using the charset from the entity, or the
				// library default when none is given.
				return EntityUtils.toString(response.getEntity());
			}
		} catch (IOException | URISyntaxException e) {
			// A reschedule is not caught here and passes through to the caller unchanged.
			throw new BugTrackerException(
					"Unable to retrieve entity as JSON string for Jira URL: " + jiraUrl, e);
		}
	}

	/**
	 * Performs a REST PUT call to the Jira instance.
	 *
	 * @param username   the username to connect with.
	 * @param password   the password for the user.
	 * @param path       the REST API path component.
	 * @param cookies    the list of cookies to use for establishing a connection.
	 * @param message    the message to send.
	 * @param parameters the query parameters for the URL.
	 * @throws BugTrackerException on connection or response failure.
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	public void putEntity(String username, String password, String path, List<String> cookies, String message,
						  List<NameValuePair> parameters) throws IOException, URISyntaxException, BugTrackerException,
			RescheduleRequestedException {
		// The URI and context are built before the client, so a malformed URL fails without
		// opening a connection.
		URI uri = buildUri(path, parameters);
		HttpClientContext httpClientContext = HttpClientUtils.getContext(jiraUrl, username, password, cookies);

		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(TIMEOUT.toMillis()).build();
			 CloseableHttpResponse response = rateLimiter.execute(httpClient, uri,
					 new HttpPut(httpClientContext, message, ContentType.APPLICATION_JSON))) {
			checkResponseSuccessfulOrThrowError(response, uri);
		}
	}

	/**
	 * On a bad status the response body, if any, becomes the exception message and the status
	 * error is kept as its cause.
	 */
	private static void checkResponseSuccessfulOrThrowError(CloseableHttpResponse response, URI uri) throws IOException, BugTrackerException {
		HttpEntity responseEntity = response.getEntity();
		try {
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
		} catch (BugTrackerException ex) {
			if (responseEntity != null) {
				String responseBodyMessage = EntityUtils.toString(responseEntity);
				throw new BugTrackerException(responseBodyMessage, ex);
			} else {
				throw ex;
			}
		}
	}

	private URI buildUri(String path, List<NameValuePair> parameters) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(jiraUrl);
		uriBuilder.setPath(StringUtils.ensureEndsWith(StringUtils.emptyIfNull(uriBuilder.getPath()), "/") + path);
		// Replaces any query parameters already in the Jira URL.
		uriBuilder.setParameters(parameters);
		return uriBuilder.build();
	}

	@VisibleForTesting
	static void validateJiraResponseUsername(String username, CloseableHttpResponse response) throws BugTrackerException {
		Header responseUsername = response.getFirstHeader("X-AUSERNAME");
		// Skipped for an empty username or a missing header; the header is URL-decoded and
		// compared case-insensitively.
		if (!username.isEmpty() && responseUsername != null && !username.equalsIgnoreCase(UrlUtils.decodeFromUtf8(responseUsername.getValue()))) {
			throw new BugTrackerException("Jira response contains " + responseUsername.getValue() + " instead of"
					+ " request username " + username + ". Maybe credentials are wrong or HTTP basic auth"
					+ " did not reach the jira server.");
		}

	}

	/**
	 * Retrieves a mapping from field names to the ids of the fields with that name. If textAreaOnly is set, only
	 * custom textarea fields are included.
	 *
	 * @return mapping from field name to the list of field ids.
	 * @throws BugTrackerException in case of errors
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */

	private Map<String, List<String>> getCustomFieldMapping(String username, String password, List<String> cookies,
														   boolean textAreaOnly) throws BugTrackerException, RescheduleRequestedException {
		// The same field endpoint serves both the full mapping and the textarea-only mapping.
		String json = getEntityAsJsonString(username, password, "rest/api/2/field", cookies);
		checkJsonResponseForErrors("retrieving custom fields", json);
		try {
			FieldDetails[] allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);
			Map<String, List<String>> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				// With textAreaOnly false every field is kept; otherwise only custom string fields
				// whose custom URI contains "textarea".
				if (!textAreaOnly || (fieldDetails.isCustom() && fieldDetails.hasSchema() && fieldDetails.getType()
						.equals("string") && fieldDetails.getCustomUri().contains("textarea"))) {
					// Several fields may share a name, so each name maps to a list of IDs.
					mapping.computeIfAbsent(fieldDetails.getName(), key -> new ArrayList<>()).add(fieldDetails.getId());
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	/**
	 * Retrieves a mapping between the names of the requested fields and their field types.
	 *
	 * @param username username for authentication with Jira
	 * @param password password for authentication with Jira
	 * @param cookies  cookies for authentication with Jira
	 * @param fieldIds field IDs (or custom field IDs) to obtain field types for
	 * @return a map of field names with their corresponding field types
	 * @throws BugTrackerException in case of errors
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	public Map<String, EKeyedObjectType> getFieldTypes(String username, String password,
													   List<String> cookies, Set<String> fieldIds) throws BugTrackerException, RescheduleRequestedException {
		String json = getEntityAsJsonString(username, password, "rest/api/2/field", cookies);
		checkJsonResponseForErrors("retrieving field types", json);
		try {
			FieldDetails[] allFieldDetails = JsonUtils.deserializeFromJson(json, FieldDetails[].class);
			Map<String, EKeyedObjectType> mapping = new HashMap<>();
			for (FieldDetails fieldDetails : allFieldDetails) {
				String fieldId = fieldDetails.getId();
				// Fields without a schema are skipped because they have no type to map.
				if (fieldIds.contains(fieldId) && fieldDetails.hasSchema()) {
					String fieldName = fieldDetails.getName();

					// Only use the part of the field name before the first slash
					if (fieldName.contains("/")) {
						// "Sprint/Old" becomes "Sprint"; names that collide after trimming keep
						// the last one seen.
						fieldName = fieldName.substring(0, fieldName.indexOf("/"));
					}

					String fieldType = fieldDetails.getType();
					EKeyedObjectType keyedFieldType = getEKeyedObjectType(fieldType);
					// Later fields with the same name overwrite earlier ones.
					mapping.put(fieldName, keyedFieldType);
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new BugTrackerException("Failed to deserialize Jira response!", e);
		}
	}

	/**
	 * Returns the corresponding {@link EKeyedObjectType} for a given (Jira) field type name.
	 */
	private static @NonNull EKeyedObjectType getEKeyedObjectType(String fieldType) {
		switch (fieldType) {
			case "array":
				// Jira sends array as its type (e.g fixVersions, types), but in indexer we recognize
				// multiple values (and thus arrays) as
				// STRING_LIST
				return EKeyedObjectType.STRING_LIST;
			case "datetime":
				return EKeyedObjectType.DATE;
			default:
				// Any unknown type, including "number", is treated as a plain string.
				return EKeyedObjectType.STRING;
		}
	}

	/**
	 * Error response of the Jira REST API.
	 */
	private static class JiraErrorMessages {
		// CHECKSTYLE.OFF: MemberNameCheck - Name is specified by server
		@JsonProperty("errorMessages")
		private String[] errorMessages;
		// CHECKSTYLE.ON: MemberNameCheck
	}

	/**
	 * Checks whether the JSON response from the Jira API contains an error message instead of the expected response,
	 * and if so throws an {@link BugTrackerException}. Also checks for invalid JSON.
	 *
	 * @param contextAction a short string describing what we expected from Jira (e.g. "retrieving issues")
	 * @throws BugTrackerException if Jira returns an error response (or not a JSON).
	 */
	public static void checkJsonResponseForErrors(String contextAction, String jsonResponse)
			throws BugTrackerException {
		// Catches HTML pages and bodies that have leading text before a JSON object; the message
		// strips tags and such prefixes to keep it readable.
		if (jsonResponse.startsWith("<") || jsonResponse.matches("[^{\\[]+?\\{.*?}.*")) {
			throw new BugTrackerException("Failed to " + contextAction + ": " + jsonResponse.replaceAll("<.*?>", " ")
					.replaceAll(".+?\\{.*?}", " "));
		}
		// Only matches when errorMessages is the first key; other error shapes pass through as if
		// valid.
		if (jsonResponse.startsWith("{\"errorMessages\":")) {
			try {
				JiraErrorMessages errorMessages = JsonUtils.deserializeFromJson(jsonResponse, JiraErrorMessages.class);
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.concat(errorMessages.errorMessages, " "));
			} catch (SolmeRioException e) {
				// Falls back to the first 100 characters when the error body itself cannot be
				// parsed.
				throw new BugTrackerException(
						"Failed to " + contextAction + ": " + StringUtils.truncateWithEllipsis(jsonResponse, 100));
			}
		}
	}

	public Map<String, String> getProjectNamesByKey(String username, String password, List<String> cookies) throws BugTrackerException, RescheduleRequestedException {
		String json = getEntityAsJsonString(username, password, "rest/api/2/project", cookies);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			List<JiraProject> jiraProjects = JsonUtils.deserializeFromJson(json, new TypeReference<List<JiraProject>>() {
			});
			Map<String, String> projectNameByKey = new HashMap<>();
			// Duplicate project keys keep the last name.
			jiraProjects.forEach(jiraProject -> projectNameByKey.put(jiraProject.key(), jiraProject.name()));
			return projectNameByKey;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: " + StringUtils.truncateWithThreeDots(json,
					100);
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	public boolean hasProjectAdminPermission(String username, String password, List<String> cookies, String projectKey) throws BugTrackerException, RescheduleRequestedException {
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("projectKey", projectKey));
		List<String> permissionsToCheckFor = Arrays.asList("ADMINISTER", "ADMINISTER_PROJECTS", "PROJECT_ADMIN");
		// The same query parameter is repeated once per permission.
		permissionsToCheckFor.forEach(permissionName -> parameters.add(new BasicNameValuePair("permissions", permissionName)));
		String json = getEntityAsJsonString(username, password, "rest/api/2/mypermissions", cookies, parameters);
		checkJsonResponseForErrors("retrieving projects", json);
		try {
			Map<String, Map<String, JiraPermission>> permissions = JsonUtils.deserializeFromJson(json,
					new TypeReference<Map<String, Map<String, JiraPermission>>>() {
					});
			// A response with no "permissions" object means no admin permission rather than an
			// error.
			if (!permissions.containsKey("permissions")) {
				return false;
			}
			Map<String, JiraPermission> jiraPermissions = permissions.get("permissions");
			// Any one of the three permissions is enough.
			for (String permission : permissionsToCheckFor) {
				if (jiraPermissions.containsKey(permission) && jiraPermissions.get(permission).isHavePermission()) {
					return true;
				}
			}
			return false;
		} catch (SolmeRioException e) {
			String message = "Invalid JSON when loading projects from Jira: " + StringUtils.truncateWithThreeDots(json,
					100);
			LOGGER.error(message);
			throw new BugTrackerException(message, e);
		}
	}

	/**
	 * Retrieves a mapping from all field names to the ids of the fields with that name.
	 *
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	public Map<String, List<String>> getCustomFieldMapping(String username, String password, List<String> cookies)
			throws BugTrackerException, RescheduleRequestedException {
		return getCustomFieldMapping(username, password, cookies, false);
	}

	/**
	 * Checks that the additional fields specified in the config via their names exist in Jira and are textareas,
	 * and throws an exception if one of them could not be found.
	 *
	 * @param destinationConfig the user config given field name or description.
	 */
	public Map<String, List<String>> validateCustomFieldMapping(String username, String password, List<String> cookies, Set<String> destinationConfig) throws BugTrackerException, RescheduleRequestedException {
		// The listed arguments must not be null.
		if (destinationConfig == null || username == null || password == null || cookies == null) {
			CCSMAssert.fail("Invalid method arguments.");
		}
		// Description is not a custom field, so we can omit it here.
		Set<String> destinations = new HashSet<>(destinationConfig);
		// Copied first so the caller's set is not changed.
		destinations.remove("description");
		// Removes the prefix customfield_ if present
		destinations = destinations.stream().map(destinationName -> destinationName.replace("customfield_", ""))
				.collect(Collectors.toSet());

		Map<String, List<String>> customFieldMapping = getCustomFieldMapping(username, password, cookies, true);

		for (String destination : destinations) {
			// Lookup is by field name in the mapping, so each remaining destination has to match a
			// textarea field name exactly.
			if (customFieldMapping.get(destination) == null) {
				throw new BugTrackerException("Could not find requested custom field '" + destination +
						"' in Jira server, or provided custom field is not a textarea. Please check provided custom field names.");
			}
		}
		// The full textarea mapping is returned, not just the requested entries.
		return customFieldMapping;
	}

	/**
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	public String fetchAndIssuesJson(CloseableHttpClient httpclient,
									 HttpClientContext context, URI uri) throws IOException, BugTrackerException, RescheduleRequestedException {
		try (CloseableHttpResponse response = rateLimiter.execute(httpclient, uri, new HttpGet(context))) {
			// The status code is not checked here; error bodies are caught only by the JSON
			// checks.
			String json = EntityUtils.toString(response.getEntity());
			checkJsonResponseForErrors("fetching issues", json);
			return json;
		}
	}

	/**
	 * Fetches the total number of issues.
	 *
	 * @param builder the uri builder.
	 * @return the JSON response containing the total number of issues.
	 * @throws IOException          if communication to jira failed.
	 * @throws URISyntaxException   if the jira url is malformed.
	 * @throws BugTrackerException if retrieval failed for another reason.
	 * @throws RescheduleRequestedException if a delay is reported from the http call and the action should be rescheduled for a late time
	 */
	public String getTotalIssuesJson(CloseableHttpClient httpclient,
									 HttpClientContext context, URIBuilder builder) throws IOException, URISyntaxException, BugTrackerException, RescheduleRequestedException {
		// Asks for no issues, only the total, to keep the response small; this changes the
		// caller's builder.
		builder.setParameter("maxResults", "0");
		try (CloseableHttpResponse response = rateLimiter.execute(httpclient, builder.build(), new HttpGet(context))) {
			HttpEntity entity = response.getEntity();
			String json = entity == null ? null : EntityUtils.toString(entity);
			// Null when the response has no entity.
			if (json == null) {
				throw new BugTrackerException(
						"Got null response when retrieving number of issues. URI was: " + builder.build());
			}
			checkJsonResponseForErrors("retrieving total issues", json);
			return json;
		}
	}

	public @NonNull String getJiraUrl() {
		return jiraUrl;
	}
}
