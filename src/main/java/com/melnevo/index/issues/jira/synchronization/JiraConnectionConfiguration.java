package com.melnevo.index.issues.jira.synchronization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;
import com.melnevo.index.issues.model.IExternalToolIssueCustomFieldValidationResult;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.PasswordSerializer;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * Connection settings for one Jira instance. Project, issue type and custom field settings are
 * copied into collections owned by this object, so later changes to the options cannot alter them.
 */
public class JiraConnectionConfiguration implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marks a configuration ID that has not been assigned yet. setConfigurationId accepts a value
	 * only while the field still holds this marker.
	 */
	private static final int NOT_SET = -1;

	@JsonProperty
	private final String url;

	@JsonProperty
	private String username;

	@JsonProperty
	@JsonSerialize(using = PasswordSerializer.class)
	private String password;

	@JsonProperty
	private final @Nullable EJiraInstanceType jiraInstanceType;

	@JsonProperty
	private final List<String> cookieStringList = new ArrayList<>();

	@JsonProperty
	private final Set<String> projects = new HashSet<>();

	@JsonProperty
	private final Set<String> issueTypes = new HashSet<>();

	@JsonProperty
	private final Map<String, Boolean> customFields = new HashMap<>();

	@JsonProperty
	private final List<ExternalToolIssueCustomField> resolvedCustomJiraFields = new ArrayList<>();

	@JsonProperty
	private final Map<String, EKeyedObjectType> resolvedFieldTypes = new HashMap<>();

	@JsonProperty
	private int configurationId = NOT_SET;

	public JiraConnectionConfiguration(String url, String username, String password,
									   JiraConnectionOptions jiraConnectionOptions) {
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.username = username;
		this.password = password;
		this.jiraInstanceType = jiraConnectionOptions.instanceType();
		cookieStringList.addAll(jiraConnectionOptions.cookieStringList());
		projects.addAll(jiraConnectionOptions.projects());
		issueTypes.addAll(jiraConnectionOptions.issueTypes());
		customFields.putAll(jiraConnectionOptions.customFields());
	}

	/**
	 * @return Jira url.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return Jira username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return Jira API token or password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return List of cookie name value pairs, concatenated by an {@code =} each.
	 */
	public List<String> getCookies() {
		return cookieStringList;
	}

	/**
	 * @return A list of project keys to filter the issues.
	 */
	public Set<String> getProjects() {
		return projects;
	}

	/**
	 * @return A list of issue types to filter the issues.
	 */
	public Set<String> getIssueTypes() {
		return issueTypes;
	}

	/**
	 * Returns the identifiers (either names or IDs) of custom Jira fields to fetch along with their respective settings
	 * on whether to fetch the raw field or rendered field values.
	 *
	 * @see #customFields
	 */
	@VisibleForTesting
	Map<String, Boolean> getCustomFields() {
		return customFields;
	}

	/** Returns a hash of this configuration's cache input, used for caching the cache content of this configuration. */
	public long getConfigurationHash() {
		return XXHashUtils.xxhash64(buildConfigurationCacheInput());
	}

	/**
	 * Constructs the cache input string for this configuration. The format is: {@code url|cookieStringList|projects
	 * |issueTypes|customFields} where each collection field is its own set of entries separated by '+' and terminated
	 * by '|', and the custom fields are {@code key=value} entries separated by '+'. Entries within each collection are
	 * sorted lexicographically to produce a consistent result regardless of insertion order.
	 */
	@VisibleForTesting
	String buildConfigurationCacheInput() {
		StringBuilder builder = new StringBuilder();
		// Each section ends with '|', so an empty collection still takes up its slot and the
		// sections cannot shift into each other.
		builder.append(url).append("|");
		appendCollection(cookieStringList, builder);
		appendCollection(projects, builder);
		appendCollection(issueTypes, builder);
		// The sorting makes HashSet and HashMap iteration order irrelevant. Without it, equal
		// configurations could hash differently.
		customFields.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(entry -> builder.append(entry.getKey()).append("=").append(entry.getValue()).append("+"));
		// This removes the trailing '+'. Unlike the other sections, the custom field section is
		// not followed by '|'.
		if (!customFields.isEmpty()) {
			builder.setLength(builder.length() - 1);
		}
		return builder.toString();
	}

	private static void appendCollection(Collection<String> strings, StringBuilder builder) {
		strings.stream().sorted().forEach(s -> builder.append(s).append("+"));
		// The separator is only trimmed when something was appended. Otherwise the trim would
		// remove the previous section's '|'.
		if (!strings.isEmpty()) {
			builder.setLength(builder.length() - 1);
		}
		builder.append("|");
	}

	/** Fills in all the necessary information (that we need anyway) from Jira. */
	public void fillMissingDataFromJira(JiraClient jiraClient) throws BugTrackerException, ServiceCallException {
		// This must run first, because the field type lookup below also covers the resolved custom
		// field ids.
		convertCustomFields(jiraClient);
		// The lookup copies the parser's fixed field set, so adding custom field ids does not
		// change JiraIssueParser.FIELDS.
		Set<String> fieldIds = new HashSet<>(JiraIssueParser.FIELDS);
		fieldIds.addAll(ExternalToolIssueCustomField.getNames(resolvedCustomJiraFields));
		resolvedFieldTypes.putAll(jiraClient.getFieldTypes(fieldIds));
	}

	/**
	 * Converts all custom field names and ids into Jira's field ids or returns the original value if it represents
	 * a field ID already. If the field cannot be identified as Jira field, an error is logged.
	 */
	@VisibleForTesting
	public void convertCustomFields(@NonNull JiraClient jiraClient) throws BugTrackerException {
		List<IExternalToolIssueCustomFieldValidationResult> validationResults =
				JiraConnectorUtils.validateCustomJiraFields(new PairList<>(customFields), jiraClient);
		for (IExternalToolIssueCustomFieldValidationResult result : validationResults) {
			// Fields that fail validation are only logged. They are left out of the resolved list
			// and are not fetched.
			if (!result.isSuccessful()) {
				LOGGER.error(result.errorMessage());
			} else {
				resolvedCustomJiraFields.add(result.validatedCustomField());
			}
		}
	}

	/** Sets the configuration ID, which may only be set once. */
	public void setConfigurationId(int configurationId) {
		// An ID that is already assigned cannot be replaced, so a value that still equals NOT_SET
		// counts as unassigned.
		CCSMAssert.isTrue(this.configurationId == NOT_SET, "May not set configurationId more than once!");
		this.configurationId = configurationId;
	}

	/** Returns the current configuration ID. Note that this may be {@link #NOT_SET}. */
	public int getConfigurationId() {
		return configurationId;
	}

	public Map<String, EKeyedObjectType> getResolvedFieldTypes() {
		return resolvedFieldTypes;
	}

	public List<ExternalToolIssueCustomField> getResolvedCustomJiraFields() {
		return resolvedCustomJiraFields;
	}

	public boolean haveCredentialsChanged(String newUsername, String newPassword) {
		// Both stored values must be non-null here, or this throws a NullPointerException.
		return !username.equals(newUsername) || !password.equals(newPassword);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public @Nullable EJiraInstanceType getJiraInstanceType() {
		return jiraInstanceType;
	}
}
