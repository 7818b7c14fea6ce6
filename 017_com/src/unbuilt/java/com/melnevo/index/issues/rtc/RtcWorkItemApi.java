package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.XmlSerializationUtils;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.core.rest.client.cookie.CookiesHandler;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class that encapsulates the authorized connection to IBM RTC/Jazz via HTTP
 * with functions to fetch work items via REST.
 */
public class RtcWorkItemApi implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Passed to the client builder as milliseconds and applies to every request sent by this
	 * client.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * The number of work items requested per page.
	 */
	private static final int CHUNK_SIZE = 1000;

	private static final String FIELD_SELECTOR = "id|summary|@href|itemId|description|creationDate|modified|state/(name|group)|owner/name|creator/name|priority/name"
			+ "|severity/name|type/name|tags|teamArea/name|parent/id";

	private final String baseUrl;

	private final CloseableHttpClient client;
	private final String username;
	private final String password;

	/**
	 * Creates the work item API with the given base URL, and credentials.
	 *
	 * @param baseUrl  the base URL of the Jazz server.
	 * @param username the username that will be used for authentication against the Jazz server.
	 * @param password the password that will be used for authentication against the Jazz server.
	 */
	public RtcWorkItemApi(String baseUrl, String username, String password) throws URISyntaxException {
		// The trailing slash is removed so paths like "/rpt/..." can be appended without a double
		// slash. The cookie store below still uses the unmodified URL.
		this.baseUrl = StringUtils.stripSuffix(baseUrl, "/");
		BasicCookieStore cookieStore = CookiesHandler.getCookieStore(new URI(baseUrl), CollectionUtils.emptyList());
		this.client = HttpClientUtils.createHttpClientBuilder(REQUEST_TIMEOUT.toMillis())
				.setDefaultCookieStore(cookieStore).build();
		this.username = username;
		this.password = password;
	}

	public List<WorkItem> fetchWorkItemHistory(long id, PairList<String, Boolean> customFields,
			List<String> workItemLinks) throws BugTrackerException {
		URI uri = getWorkItemHistoryRequestUrl(id, customFields, workItemLinks);

		String content;
		try {
			content = executeGetRequest(uri, true);
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch history of work item " + id + " from URL " + uri, e);
		}

		try {
			return RtcWorkItemParser.parseWorkItemHistory(content, customFields);
		} catch (IOException | JsonSerializationException e) {
			throw new BugTrackerException(
					"Could not parse work item history XML. Unparsable XML:\n" + content, e);
		}
	}

	/**
	 * Fetches work items that were modified after the provided minimum modification timestamp. If a minimum
	 * modification timestamp is set to 0, it will fetch all work items.
	 * <p>
	 * If projectNames is empty, it will search for work items of all project areas.
	 */
	public List<WorkItem> fetchModifiedWorkItems(List<String> projectNames, long minimumModificationTimestamp,
												 PairList<String, Boolean> customFields, Set<String> workItemTypes,
												 String additionalFieldFilter,
												 List<String> workItemLinks) throws BugTrackerException {
		// Pages are followed until an empty page is returned, and each page holds at most
		// CHUNK_SIZE items. Type filtering happens on the client after each page is fetched.
		URI uri = getWorkItemListRequestUrl(projectNames, minimumModificationTimestamp, customFields,
				additionalFieldFilter, workItemLinks);
		List<WorkItem> workItems = new ArrayList<>();

		// The first fetch uses the URI that was generated from the given arguments above. As long as the list of
		// fetched work items is not empty, we set the URI to the one included in the response of the fetch, which
		// will start with the next available work item.
		while (true) {
			String content;
			try {
				content = executeGetRequest(uri, true);
			} catch (IOException e) {
				throw new BugTrackerException(
						"Could not fetch list of modified work items since " + minimumModificationTimestamp
								+ " from URL " + uri, e);
			}

			try {
				WorkItem.PaginatedList list = RtcWorkItemParser.parseWorkItemList(content, customFields);
				// An empty or missing list is the only way the loop ends. A server that keeps
				// returning a non-empty page would keep the loop going.
				if (list.workItem == null || list.workItem.isEmpty()) {
					return workItems;
				}
				workItems.addAll(filterWorkItemTypes(list.workItem, workItemTypes));
				try {
					// The next page is requested through the href given in the response, not by
					// building a new query from the arguments.
					uri = new URI(list.href);
				} catch (URISyntaxException e) {
					throw new BugTrackerException("Follow-up URI returned by RTC/Jazz was invalid: " + list.href,
							e);
				}
			} catch (IOException | JsonSerializationException e) {
				throw new BugTrackerException(
						"Could not parse work item list XML. Unparsable XML:\n" + content, e);
			}
		}
	}

	private static List<WorkItem> filterWorkItemTypes(List<WorkItem> workItems, Set<String> types) {
		// A null or empty type set disables the filter, so all work items are kept.
		if (types == null || types.isEmpty()) {
			return workItems;
		}
		return workItems.stream().filter(workItem -> types.contains(workItem.type.name))
				.collect(Collectors.toList());
	}

	/**
	 * Executes a GET request against the given URI and returns the result as a String.
	 */
	private String executeGetRequest(URI uri, boolean loginIfUnauthorized) throws IOException {
		HttpGet request = new HttpGet(uri);
		RequestConfig config = RequestConfig.custom().setRedirectsEnabled(true).build();
		request.setConfig(config);
		try (CloseableHttpResponse response = client.execute(request)) {
			if (isSuccessfulResponse(response)) {
				return EntityUtils.toString(response.getEntity());
			}
			// The method retries at most once: the recursive call passes false, so a second
			// authorization failure throws instead of logging in again.
			if (isLoginRequired(response) && loginIfUnauthorized) {
				LOGGER.info("GET " + uri + " failed because we are not logged in. Logging in.");
				// The login and retry happen after the response has been closed.
			} else {
				String content = EntityUtils.toString(response.getEntity());
				throw new IOException(
						"GET " + uri + " failed: " + response.getStatusLine() + "\nResponse content: " + content);
			}
		}
		// This is reached only on the login path, after the try-with-resources block has closed
		// the first response.
		sendLoginRequests();
		return executeGetRequest(uri, false);
	}

	/**
	 * A 200 response still counts as a failure when the header reports "authrequired".
	 */
	private static boolean isSuccessfulResponse(CloseableHttpResponse response) {
		// In case of a failed login, jazz returns a success status code of 200, but sets a special header
		// to indicate that a login would be required.
		Header authRequiredHeader = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && (authRequiredHeader == null
				|| !authRequiredHeader.getValue().equals("authrequired"));
	}

	private static boolean isLoginRequired(CloseableHttpResponse response) {
		// Jazz signals a missing session either by redirecting (302) or by returning 401.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
				|| response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			return true;
		}
		Header authRequiredHeader = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		return authRequiredHeader != null && authRequiredHeader.getValue().equals("authrequired");
	}

	/**
	 * Forces a login letting the HttpClient deal with the cookies of the jazz server.
	 */
	public void forceLogin() throws BugTrackerException {
		try {
			sendLoginRequests();
		} catch (IOException e) {
			throw new BugTrackerException("Login failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes two HTTP calls against the Jazz server to establish an HTTP session.
	 */
	private void sendLoginRequests() throws IOException {
		// The GET request collects the session cookies that the form login POST then uses in the
		// shared cookie store.
		String preloginUrl = baseUrl + "/authenticated/identity";
		String loginUrl = baseUrl + "/authenticated/j_security_check";
		HttpGet preloginRequest = new HttpGet(preloginUrl);
		// The prelogin request follows redirects, including relative ones.
		RequestConfig config = RequestConfig.custom().setRedirectsEnabled(true).setRelativeRedirectsAllowed(true)
				.build();
		preloginRequest.setConfig(config);

		try (CloseableHttpResponse preloginResponse = client.execute(preloginRequest)) {
			//no need to do much here, we just need the cookies and don't care much for the response
		} catch (IOException e) {
			// A failed prelogin request is only logged; whether the login succeeds is decided by
			// the POST alone.
			LOGGER.warn("Prelogin request failed to " + preloginUrl + ". Continuing with login request anyways.", e);
		}

		HttpPost loginRequest = new HttpPost(loginUrl);

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("j_username", username));
		parameters.add(new BasicNameValuePair("j_password", password));

		loginRequest.setEntity(new UrlEncodedFormEntity(parameters));

		try (CloseableHttpResponse loginResponse = client.execute(loginRequest)) {
			int statusCode = loginResponse.getStatusLine().getStatusCode();
			// A successful form login usually answers with a 302 redirect, so that status is
			// accepted along with 200.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
				String content = EntityUtils.toString(loginResponse.getEntity());
				throw new IOException(
						"Login failed: " + loginResponse.getStatusLine() + "\nResponse content: " + content);
			} //no need to do much here, we just need the cookies
		}
	}

	/**
	 * Generates the URL to fetch the history of the work item with the given ID.
	 */
	private URI getWorkItemHistoryRequestUrl(long id, PairList<String, Boolean> customFields,
											 List<String> workItemLinks) {
		try {
			return new URIBuilder(baseUrl + "/rpt/repository/workitem").addParameter("fields", "workitem/workItem[id="
					+ id + "]/itemHistory/" + createFieldSelectorClause(customFields, workItemLinks)).build();
		} catch (URISyntaxException e) {
			throw new AssertionError("Programming error. Tried to build invalid URI", e);
		}
	}

	/**
	 * Generates the URI of the request to fetch a list of work items that were modified (or created) after the given
	 * minimum modification timestamp. If projectNames is empty, it will fetch all work items, independent of the project area.
	 * If the minimum modification timestamp is set to 0, then it will also fetch all work items regardless of the modification time.
	 */
	private URI getWorkItemListRequestUrl(List<String> projectNames, long minimumModificationTimestamp,
										  PairList<String, Boolean> customFields, String additionalFieldFilter, List<String> workItemLinks) {
		String projectFilter = "";
		if (!projectNames.isEmpty()) {
			// For example, ["A", "B"] becomes " and (projectArea/name='A' or
			// projectArea/name='B')". Names are inserted without escaping, so a quote inside a
			// name alters the filter.
			projectFilter = projectNames.stream()
					.collect(Collectors.joining("' or projectArea/name='", " and (projectArea/name='", "')"));
		}
		// An empty filter adds nothing. A non-empty one is added unchanged as an extra "and"
		// clause.
		if (!additionalFieldFilter.isEmpty()) {
			additionalFieldFilter = " and (" + additionalFieldFilter + ")";
		}

		// The timestamp is interpreted in UTC. A value of 0 gives the epoch, so every work item
		// passes the modified filter.
		ZonedDateTime dateTime = Instant.ofEpochMilli(minimumModificationTimestamp).atZone(ZoneOffset.UTC);
		String formattedTimestamp = WorkItem.TIMESTAMP_FORMATTER.format(dateTime);
		try {
			return new URIBuilder(baseUrl + "/rpt/repository/workitem")
					.addParameter("fields",
							"workitem/workItem[modified>" + formattedTimestamp + projectFilter + additionalFieldFilter
									+ "]/" + createFieldSelectorClause(customFields, workItemLinks))
					.addParameter("size", Integer.toString(CHUNK_SIZE)).build();
		} catch (URISyntaxException e) {
			throw new AssertionError("Programming error. Tried to build invalid URI", e);
		}
	}

	static WorkItem.History parseWorkItemHistoryXml(String xml) throws IOException {
		return XmlSerializationUtils.deserializeFromXML(xml, WorkItem.History.Wrapper.class).workItem;
	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	private static String createFieldSelectorClause(PairList<String, Boolean> customFields,
													List<String> workItemLinks) {
		String customFieldSelectors = createCustomFieldSelectors(customFields);
		String workItemLinksFieldFilter = createLinkSelectors(workItemLinks);
		return "(" + FIELD_SELECTOR + customFieldSelectors
				+ workItemLinksFieldFilter + ")";
	}

	private static String createCustomFieldSelectors(PairList<String, Boolean> customFields) {
		// Pairs are split by their Boolean value: true marks user-defined fields, which are
		// matched through allExtensions by display name, while false marks standard fields,
		// selected directly.
		Map<Boolean, List<Pair<String, Boolean>>> customFieldsUserDefined = customFields.stream()
				.collect(Collectors.partitioningBy(ImmutablePair::getSecond));
		// Both keys are always present after partitioningBy, so get(false) and get(true) are never
		// null.
		List<String> standardCustomFields = customFieldsUserDefined.get(false).stream().map(ImmutablePair::getFirst)
				.toList();
		List<String> userDefinedCustomFields = customFieldsUserDefined.get(true).stream().map(ImmutablePair::getFirst)
				.toList();

		String standardCustomFieldFilter = createFieldSelectorsForStandardCustomFields(standardCustomFields);
		String userDefinedCustomFieldFilter = createFieldSelectorsForUserDefinedCustomFields(userDefinedCustomFields);

		return standardCustomFieldFilter + userDefinedCustomFieldFilter;
	}

	private static String createFieldSelectorsForStandardCustomFields(List<String> customFields) {
		if (customFields.isEmpty()) {
			return "";
		}
		return customFields.stream().collect(Collectors.joining("/*|", "|", "/*"));
	}

	private static String createFieldSelectorsForUserDefinedCustomFields(List<String> customFields) {
		if (customFields.isEmpty()) {
			return "";
		}
		// For example, ["A", "B"] gives "|allExtensions[displayName='A' or
		// displayName='B']/(displayName|displayValue)".
		return customFields.stream()
				.collect(Collectors.joining("' or displayName='", "|allExtensions[displayName='",
						"']/(displayName|displayValue)"));
	}

	private static String createLinkSelectors(List<String> links) {
		if (links.isEmpty()) {
			return "";
		}
		// For example, ["l"] gives "|auditableLinks[name='l']/(...)". The leading "|" joins it to
		// the field selector list.
		return links.stream().collect(Collectors.joining("' or name='",
				"|auditableLinks[name='",
				"']/(name|sourceRef/referencedItem/itemId|targetRef/(uri|referencedItem/itemId|referenceType/literal))"));
	}
}
