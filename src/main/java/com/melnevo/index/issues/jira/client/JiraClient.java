package com.melnevo.index.issues.jira.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.model.JiraProject;
import com.melnevo.index.issues.jira.model.JiraProjectSearchResponse;
import com.melnevo.index.issues.jira.model.JiraServerInfo;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client of a Jira instance for one account: binds the credentials and cookies to the rate-limited REST calls of
 * {@link RateLimitingJiraClient}. A call that Jira asks to repeat later (HTTP 429/503) fails with a
 * {@link ServiceCallException}.
 */
public class JiraClient {

	/** Number of issues requested per search page. */
	private static final int SEARCH_PAGE_SIZE = 100;

	/** Timeout of the HTTP calls made directly by this client. */
	private static final Duration TIMEOUT = Duration.ofMinutes(1);

	private final RateLimitingJiraClient client;

	private final String username;

	private final String password;

	private final List<String> cookies;

	/** Constructor. */
	public JiraClient(String url, String username, String password, List<String> cookies) {
		this.client = new RateLimitingJiraClient(StringUtils.ensureEndsWith(url, "/"));
		this.username = StringUtils.emptyIfNull(username);
		this.password = StringUtils.emptyIfNull(password);
		this.cookies = cookies;
	}

	/** Returns the URL of the Jira instance. */
	public String getBaseUrl() {
		return client.getJiraUrl();
	}

	/** Returns the kind of the Jira deployment, as reported by its server info. */
	public EJiraInstanceType getInstanceType() throws BugTrackerException, ServiceCallException {
		String json = getJson("rest/api/2/serverInfo");
		try {
			return JsonUtils.deserializeFromJson(json, JiraServerInfo.class).getDeploymentType();
		} catch (JsonSerializationException e) {
			throw new BugTrackerException("Invalid server info from Jira", e);
		}
	}

	/** Returns a view of this client that uses the endpoints of the given kind of deployment. */
	public InstanceAwareJiraClient toInstanceAwareClient(EJiraInstanceType instanceType) {
		return new InstanceAwareJiraClient(instanceType);
	}

	/**
	 * Returns the mapping from the names of the custom textarea fields to their IDs, after checking that all given
	 * destinations (field names, or IDs with the "customfield_" prefix, besides "description") exist.
	 */
	public Map<String, List<String>> fetchAndValidateCustomFieldMapping(Set<String> destinations)
			throws BugTrackerException, ServiceCallException {
		try {
			return client.validateCustomFieldMapping(username, password, cookies, destinations);
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	/** Returns the mapping from the names of all fields to their IDs. */
	public Map<String, List<String>> getCustomFieldMapping() throws BugTrackerException, ServiceCallException {
		try {
			return client.getCustomFieldMapping(username, password, cookies);
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	/** Returns the types of the fields with the given IDs, by field name. */
	public Map<String, EKeyedObjectType> getFieldTypes(Set<String> fieldIds)
			throws BugTrackerException, ServiceCallException {
		try {
			return client.getFieldTypes(username, password, cookies, fieldIds);
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	/** Whether the account may administer the project with the given key. */
	public boolean hasProjectAdminPermission(String projectKey) throws BugTrackerException, ServiceCallException {
		try {
			return client.hasProjectAdminPermission(username, password, cookies, projectKey);
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	/** Returns the issue with the given ID or key as JSON. */
	public String getIssueAsJson(String issueId) throws BugTrackerException, ServiceCallException {
		return getJson("rest/api/2/issue/" + issueId);
	}

	/** Updates the issue with the given ID or key by the given JSON body. */
	public void putIssue(String issueId, String body, List<NameValuePair> parameters)
			throws BugTrackerException, ServiceCallException {
		try {
			client.putEntity(username, password, "rest/api/2/issue/" + issueId, cookies, body, parameters);
		} catch (IOException | URISyntaxException e) {
			throw new ServiceCallException("Could not update Jira issue " + issueId, e);
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	/**
	 * Returns one page of the issues matching the JQL query, with their rendered fields, as the JSON of Jira's search
	 * response.
	 */
	public String searchIssues(String jql, int startAt) throws BugTrackerException, ServiceCallException {
		try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(TIMEOUT.toMillis()).build()) {
			URIBuilder builder = new URIBuilder(getBaseUrl() + "rest/api/2/search");
			builder.setParameter("jql", jql);
			builder.setParameter("startAt", String.valueOf(startAt));
			builder.setParameter("maxResults", String.valueOf(SEARCH_PAGE_SIZE));
			builder.setParameter("expand", "renderedFields");
			builder.setParameter("fields", "*all");
			HttpClientContext context = HttpClientUtils.getContext(getBaseUrl(), username, password, cookies);
			return client.fetchAndIssuesJson(httpClient, context, builder.build());
		} catch (IOException | URISyntaxException e) {
			throw new ServiceCallException("Could not search Jira issues", e);
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	/** Returns the JSON response of a GET of the REST path (relative to the Jira URL). */
	private String getJson(String path) throws BugTrackerException, ServiceCallException {
		try {
			String json = client.getEntityAsJsonString(username, password, path, cookies);
			RateLimitingJiraClient.checkJsonResponseForErrors("requesting " + path, json);
			return json;
		} catch (RescheduleRequestedException e) {
			throw rateLimited(e);
		}
	}

	private static ServiceCallException rateLimited(RescheduleRequestedException e) {
		return new ServiceCallException("Jira asked to retry after " + e.getRescheduleTime(), e);
	}

	/**
	 * The calls whose endpoints differ between Jira Cloud and Jira Server/Data Center.
	 */
	public final class InstanceAwareJiraClient {

		private final EJiraInstanceType instanceType;

		private InstanceAwareJiraClient(EJiraInstanceType instanceType) {
			this.instanceType = instanceType;
		}

		/**
		 * Returns the names of all projects visible to the account, by project key. Jira Cloud lists them in pages,
		 * Jira Server in one response.
		 */
		public Map<String, String> getProjectNamesByKey() throws BugTrackerException, ServiceCallException {
			if (instanceType == EJiraInstanceType.DATACENTER) {
				try {
					return client.getProjectNamesByKey(username, password, cookies);
				} catch (RescheduleRequestedException e) {
					throw rateLimited(e);
				}
			}
			Map<String, String> projects = new HashMap<>();
			String path = "rest/api/2/project/search";
			while (path != null) {
				JiraProjectSearchResponse page;
				try {
					page = JsonUtils.deserializeFromJson(getJson(path), JiraProjectSearchResponse.class);
				} catch (JsonSerializationException e) {
					throw new BugTrackerException("Invalid project list from Jira", e);
				}
				for (JiraProject project : page.getProjects()) {
					projects.put(project.key(), project.name());
				}
				path = page.isLastPage() ? null : page.getNextPage().map(this::toRelativePath).orElse(null);
			}
			return projects;
		}

		/** Returns the path of the given URL relative to the Jira URL. */
		private String toRelativePath(String url) {
			URI base = URI.create(getBaseUrl());
			return base.relativize(URI.create(url)).toString();
		}
	}
}
