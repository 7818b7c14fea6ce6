package com.melnevo.index.issues.rtc.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectReader;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Client of the Reportable REST API of IBM RTC/Jazz for work items. Logs in with a form login when the server asks
 * for it and keeps the session cookies.
 */
public class RtcWorkItemClient {

	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	/** The number of work items requested per page. */
	private static final int PAGE_SIZE = 1000;

	/** The header by which Jazz tells that a login is required (with status 200). */
	private static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

	private static final String FIELD_SELECTOR = "id|summary|@href|itemId|description|creationDate|modified|state/(name|group)|owner/name|creator/name|modifiedBy/name|priority/name"
			+ "|severity/name|type/name|tags|teamArea/name|projectArea/name|parent/id";

	private static final XmlMapper XML_MAPPER = new XmlMapper();

	/** Reads work items from the tree of an XML response (single elements become one-element lists). */
	private static final ObjectReader WORK_ITEM_READER = JsonUtils.getJsonMapper().readerFor(RtcWorkItem.class)
			.with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
			.with(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
			.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private final String baseUrl;

	private final String username;

	private final String password;

	private final CloseableHttpClient client;

	/** Constructor. */
	public RtcWorkItemClient(String baseUrl, String username, String password) {
		this.baseUrl = StringUtils.stripSuffix(baseUrl, "/");
		this.username = username;
		this.password = password;
		this.client = HttpClientUtils.createHttpClientBuilder(REQUEST_TIMEOUT.toMillis())
				.setDefaultCookieStore(new BasicCookieStore()).build();
	}

	/**
	 * Returns the work items of the given projects (all if empty) and types (all if empty) modified after the
	 * timestamp that match the field filter (if not empty), with the given custom fields (each with whether it is
	 * user defined) and links.
	 */
	public List<RtcWorkItem> fetchModifiedWorkItems(List<String> projectNames, long minimumModificationTimestamp,
			PairList<String, Boolean> customFields, Set<String> workItemTypes, String additionalFieldFilter,
			List<String> workItemLinks) throws ServiceCallException {
		StringBuilder filter = new StringBuilder("modified>"
				+ RtcWorkItem.TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(minimumModificationTimestamp).atZone(ZoneOffset.UTC)));
		if (!projectNames.isEmpty()) {
			filter.append(projectNames.stream().collect(Collectors.joining("' or projectArea/name='", " and (projectArea/name='", "')")));
		}
		if (!StringUtils.isEmpty(additionalFieldFilter)) {
			filter.append(" and (").append(additionalFieldFilter).append(")");
		}
		URI uri = buildUri("workitem/workItem[" + filter + "]/" + createFieldSelector(customFields, workItemLinks), true);
		List<RtcWorkItem> workItems = new ArrayList<>();
		while (uri != null) {
			JsonNode root = getXml(uri);
			List<RtcWorkItem> page = parseWorkItems(root.get("workItem"), customFields);
			if (page.isEmpty()) {
				break;
			}
			page.stream().filter(item -> workItemTypes.isEmpty() || workItemTypes.contains(item.getType()))
					.forEach(workItems::add);
			uri = root.hasNonNull("href") ? URI.create(root.get("href").asString()) : null;
		}
		return workItems;
	}

	/** Returns the revisions of the work item with the given ID. */
	public List<RtcWorkItem> fetchWorkItemHistory(long id, PairList<String, Boolean> customFields,
			List<String> workItemLinks) throws ServiceCallException {
		URI uri = buildUri("workitem/workItem[id=" + id + "]/itemHistory/" + createFieldSelector(customFields,
				workItemLinks), false);
		JsonNode workItem = getXml(uri).get("workItem");
		if (workItem == null) {
			return List.of();
		}
		if (workItem.isArray()) {
			workItem = workItem.get(0);
		}
		return parseWorkItems(workItem.get("itemHistory"), customFields);
	}

	/** Parses the work items of a node (one object or an array), adding the values of the custom fields. */
	private static List<RtcWorkItem> parseWorkItems(JsonNode nodes, PairList<String, Boolean> customFields) {
		List<RtcWorkItem> workItems = new ArrayList<>();
		if (nodes == null || nodes.isNull()) {
			return workItems;
		}
		List<JsonNode> items = new ArrayList<>();
		if (nodes.isArray()) {
			nodes.forEach(items::add);
		} else {
			items.add(nodes);
		}
		for (JsonNode node : items) {
			if (!node.isObject()) {
				continue;
			}
			RtcWorkItem workItem = WORK_ITEM_READER.readValue(node);
			customFields.forEach((name, userDefined) -> workItem.addCustomField(StringUtils.capitalize(name),
					userDefined ? getUserDefinedValue(node, name) : getStandardValue(node, name)));
			workItems.add(workItem);
		}
		return workItems;
	}

	/** Returns the display value of the user defined field with the given display name ("" if there is none). */
	private static String getUserDefinedValue(JsonNode workItem, String displayName) {
		for (JsonNode extension : workItem.findParents("displayName")) {
			if (displayName.equals(extension.path("displayName").asString())) {
				JsonNode value = extension.get("displayValue");
				return value != null && value.isValueNode() ? value.asString() : "";
			}
		}
		return "";
	}

	/** Returns the value of the standard field (its name for object values; "" if there is none). */
	private static String getStandardValue(JsonNode workItem, String field) {
		JsonNode value = workItem.get(field);
		if (value == null) {
			return "";
		}
		if (value.isValueNode()) {
			return value.asString();
		}
		JsonNode name = value.get("name");
		return name != null && name.isValueNode() ? name.asString() : "";
	}

	private static String createFieldSelector(PairList<String, Boolean> customFields, List<String> workItemLinks) {
		StringBuilder selector = new StringBuilder("(" + FIELD_SELECTOR);
		customFields.forEach((name, userDefined) -> {
			if (!userDefined) {
				selector.append('|').append(name).append("/*");
			}
		});
		List<String> userDefined = customFields.filter((name, isUserDefined) -> isUserDefined).getFirstList();
		if (!userDefined.isEmpty()) {
			selector.append(userDefined.stream().collect(Collectors.joining("' or displayName='",
					"|allExtensions[displayName='", "']/(displayName|displayValue)")));
		}
		if (!workItemLinks.isEmpty()) {
			selector.append(workItemLinks.stream().collect(Collectors.joining("' or name='", "|auditableLinks[name='",
					"']/(name|sourceRef/referencedItem/itemId|targetRef/(uri|referencedItem/itemId|referenceType/literal))")));
		}
		return selector.append(")").toString();
	}

	private URI buildUri(String fields, boolean paged) throws ServiceCallException {
		try {
			URIBuilder builder = new URIBuilder(baseUrl + "/rpt/repository/workitem").addParameter("fields", fields);
			if (paged) {
				builder.addParameter("size", String.valueOf(PAGE_SIZE));
			}
			return builder.build();
		} catch (URISyntaxException e) {
			throw new ServiceCallException("Invalid RTC URL: " + baseUrl, e);
		}
	}

	/** Returns the XML response of a GET as a tree, logging in once if the server asks for it. */
	private JsonNode getXml(URI uri) throws ServiceCallException {
		try {
			String content = executeGet(uri);
			if (content == null) {
				login();
				content = executeGet(uri);
				if (content == null) {
					throw new ServiceCallException("Login to RTC failed for user " + username);
				}
			}
			return XML_MAPPER.readTree(content);
		} catch (IOException e) {
			throw new ServiceCallException("GET " + uri + " failed: " + e.getMessage(), e);
		}
	}

	/** Executes a GET; returns <code>null</code> if the server requires a login. */
	private String executeGet(URI uri) throws IOException {
		try (CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
			int status = response.getStatusLine().getStatusCode();
			boolean authRequired = response.getLastHeader(AUTH_HEADER) != null
					&& "authrequired".equals(response.getLastHeader(AUTH_HEADER).getValue());
			if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_MOVED_TEMPORARILY || authRequired) {
				return null;
			}
			String content = EntityUtils.toString(response.getEntity());
			if (status != HttpStatus.SC_OK) {
				throw new IOException(response.getStatusLine() + "\n" + content);
			}
			return content;
		}
	}

	/** Performs Jazz's form login, which stores the session cookies. */
	private void login() throws IOException {
		try (CloseableHttpResponse ignored = client.execute(new HttpGet(baseUrl + "/authenticated/identity"))) {
			// only the cookies of the response are needed
		}
		HttpPost loginRequest = new HttpPost(baseUrl + "/authenticated/j_security_check");
		loginRequest.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("j_username", username),
				new BasicNameValuePair("j_password", password))));
		try (CloseableHttpResponse response = client.execute(loginRequest)) {
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK && status != HttpStatus.SC_MOVED_TEMPORARILY) {
				throw new IOException("Login failed: " + response.getStatusLine());
			}
		}
	}
}
