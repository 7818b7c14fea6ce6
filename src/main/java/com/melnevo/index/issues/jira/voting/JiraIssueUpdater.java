package com.melnevo.index.issues.jira.voting;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.merge_request.MergeRequestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

import tools.jackson.databind.JsonNode;

/** Updates Jira issues with a table of Melnevo information. */
final class JiraIssueUpdater {

	/*
	 * Most of the logic below deals with creating issue-content requests for the Jira REST API.
	 */

	/**
	 * The names of the fields to append to, or IDs of custom fields (prefixed by "customfield_").
	 * A typical value is "description".
	 */
	private final Set<String> destinations;
	private final JiraClient jiraClient;
	private final Map<String, List<String>> customFieldNameToIdMapping;
	/**
	 * Matches a block of consecutive lines that each start with "|" and hold at least one more
	 * character, plus one trailing line break or the end of input. The block ends at the first
	 * line that does not start with "|".
	 */
	private static final Pattern TABLE_PATTERN = Pattern.compile("((^|\\n)\\|[^\\n]+)+(\\n|$)");
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Maps a Jira project key to whether the account has project admin permission. It is filled
	 * lazily and lives as long as this updater, so a permission change is only noticed by a new
	 * updater.
	 */
	private final Map<String, Boolean> jiraUserHasProjectAdminPermissionsByProjectCache = new HashMap<>();

	private JiraIssueUpdater(Set<String> destinations, ExternalAccount externalAccount, List<String> cookies)
			throws BugTrackerException, ServiceCallException {
		this.destinations = destinations;
		jiraClient = new JiraClient(externalAccount.uri, externalAccount.username, externalAccount.password, cookies);
		try {
			// Maps each configured custom field name to its candidate field IDs. A lookup failure
			// is rethrown with its own message, so a failed construction always names the mapping
			// step.
			customFieldNameToIdMapping = jiraClient.fetchAndValidateCustomFieldMapping(this.destinations);
		} catch (BugTrackerException e) {
			throw new BugTrackerException("Failed to create custom field mapping.", e);
		}
	}

	/**
	 * Creates an updater from the destinations, account and cookies configured in the given connector.
	 */
	public JiraIssueUpdater(JiraBugTrackerConnectorDescriptor connectorDescriptor, ExternalAccountIndex index)
			throws StorageException, BugTrackerException, ServiceCallException {
		this(
				getDestinationsFromConnector(connectorDescriptor),
				getExternalAccountFromConnector(connectorDescriptor, index),
				getCookiesFromConnector(connectorDescriptor)
		);
	}

	@VisibleForTesting
	JiraIssueUpdater(Set<String> destinations, ExternalAccount credentials) throws BugTrackerException, ServiceCallException {
		this(destinations, credentials, Collections.emptyList());
	}

	/**
	 * Executes the given (formatted) message onto the Jira REST API to update the given issue.
	 */
	public void updateIssue(String issueId, MelnevoJiraMessageRow message)
			throws BugTrackerException, ServiceCallException {
		Optional<String> finalDataToSend = buildRequestBody(issueId, message);
		if (finalDataToSend.isEmpty()) {
			LOGGER.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
					"Issue %s was not updated as table content did not change (%s)."
							.formatted(issueId, this.getClass().getName()),
					getJiraServerBaseUrl(), issueId)
			);
			return;
		}

		List<NameValuePair> parameters = new ArrayList<>();
		// The project key is the part of the issue ID before the first "-", so "ABC-123" gives
		// "ABC". Issues of one project share one permission lookup.
		String jiraProjectKey = StringUtils.getFirstPart(issueId, "-");
		if(!jiraUserHasProjectAdminPermissionsByProjectCache.containsKey(jiraProjectKey)) {
			jiraUserHasProjectAdminPermissionsByProjectCache.put(
					jiraProjectKey,
					jiraClient.hasProjectAdminPermission(jiraProjectKey)
			);
		}
		// Only an account with project admin permission sends notifyUsers=false. Other accounts
		// send no parameter, so Jira keeps its default of notifying users.
		if (jiraUserHasProjectAdminPermissionsByProjectCache.get(jiraProjectKey)) {
			parameters.add(new BasicNameValuePair("notifyUsers", "false"));
		}

		// Logs the row without the start marker, even though the body sent may contain it.
		MergeRequestUtils.performServiceCallWithLogging("push new information on issue " + issueId + ": " + message.toJiraMessage(false),
				getJiraServerBaseUrl(), issueId,
				(RunnableWithException<Exception>) () -> jiraClient.putIssue(issueId, finalDataToSend.get(), parameters));
	}

	/**
	 * Builds a request body in which Melnevo's information is added to or updated in the content of the
	 * specified destinations. Returns {@link Optional#empty()} if no field content changed.
	 */
	@VisibleForTesting
	Optional<String> buildRequestBody(String issueId, MelnevoJiraMessageRow message) throws BugTrackerException {
		String fullIssueContent = fetchIssueContent(issueId);

		JiraIssueUpdatePayloadBuilder payloadBuilder = new JiraIssueUpdatePayloadBuilder();
		// Fails with a BugTrackerException when the response has no "fields" object. This also
		// covers a missing issue.
		JsonNode fields = tryToGetJSONAttribute(fullIssueContent, "fields", issueId);

		// Each destination is built from its own copy of the message. Prepending a header for one
		// field therefore never leaks into another field's content.
		for (String destination : destinations) {
			payloadBuilder = addDestination(issueId, payloadBuilder, message, destination, fields);
		}

		// Skipping an unchanged body avoids a PUT to Jira and the edit notification it may cause.
		if (!anyFieldHasChanged(payloadBuilder.getIssueFields(), fields)) {
			return Optional.empty();
		}

		return Optional.of(payloadBuilder.build());
	}

	private JiraIssueUpdatePayloadBuilder addDestination(String issueId, JiraIssueUpdatePayloadBuilder payloadBuilder, MelnevoJiraMessageRow message, String destination, JsonNode fields) {
		Optional<String> finalDataToSend;
		// buildFieldContent may prepend a header to the message it gets, so a copy is passed.
		MelnevoJiraMessageRow fieldMessage = message.copy();

		if (!destination.equals("description")) {
			// The "customfield_" prefix is stripped before the lookup. Configured IDs and plain
			// names therefore hit the same mapping keys.
			List<String> customFieldIds = customFieldNameToIdMapping.get(StringUtils.stripPrefix(destination, "customfield_"));
			for (String customFieldId : customFieldIds) {
				finalDataToSend = buildFieldContent(issueId, fieldMessage, customFieldId, fields, true);
				// Only the first ID that yields content is written. The other IDs mapped to the
				// same name stay untouched.
				if (finalDataToSend.isPresent() && customFieldId != null) {
					payloadBuilder = payloadBuilder.withCustomField(customFieldId, finalDataToSend.get());
					break;
				}
			}
		} else {
			finalDataToSend = buildFieldContent(issueId, fieldMessage, destination, fields, false);
			finalDataToSend.ifPresent(payloadBuilder::withIssueDescription);
		}

		return payloadBuilder;
	}

	/**
	 * Retrieves the whole issue content via a json response from Jira.
	 */
	private String fetchIssueContent(String issueId) throws BugTrackerException {
		String fullIssueContent;
		try {
			fullIssueContent = jiraClient.getIssueAsJson(issueId);
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to retrieve issue content.", e);
		}
		return fullIssueContent;
	}

	/**
	 * Tries to get the node of a given JSON String.
	 * Throws a bug tracker exception if the JSON is invalid or the node does not exist.
	 */
	private static JsonNode tryToGetJSONAttribute(String issueContentJson, String fieldsKey, String issueId)
			throws BugTrackerException {
		String errorMessage = "No fields in a Jira issue " + issueId + ", or issue does not exist.";
		try {
			// A missing key gives null, and ofNullable turns that into the same exception as
			// invalid JSON. Callers see one message for both cases.
			return Optional.ofNullable(JsonUtils.deserializeFromJson(issueContentJson).get(fieldsKey))
					.orElseThrow(() -> new BugTrackerException(errorMessage));
		} catch (JsonSerializationException ex) {
			throw new BugTrackerException(errorMessage, ex);
		}
	}

	/**
	 * Compares each issue field of the new payload against the corresponding field of the old payload.
	 */
	private static boolean anyFieldHasChanged(JsonNode newIssueFields, JsonNode oldIssueFields) {
		for (Map.Entry<String, JsonNode> entry : newIssueFields.properties()) {
			// Values are compared as strings. This assumes every field in the new payload is
			// present in the old fields; a missing field makes get return null, and the call on it
			// then throws.
			if (!entry.getValue().asString().equals(oldIssueFields.get(entry.getKey()).asString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the content that should be sent to the field with the given name.
	 *
	 * @param issueId          the id of the issue.
	 * @param message          the message that should be send to the field.
	 * @param destinationField the name of the field.
	 * @param fields           the fields of the issue with its respective content.
	 * @param isCustomField    whether the field is a custom field; custom fields get no start marker.
	 * @return the new content which will replace the content in the given field. If the content can not be changed,
	 * {@link Optional#empty()} will be returned.
	 */
	private Optional<String> buildFieldContent(String issueId, MelnevoJiraMessageRow message, String destinationField,
											   JsonNode fields, boolean isCustomField) {
		if (!fields.has(destinationField)) {
			LOGGER.info(
					LoggingUtils.INTERACTION,
					new InteractionLogMessage(
							"Issue %s does not contain requested field %s (%s)."
									.formatted(issueId, destinationField, this.getClass().getName()),
							getJiraServerBaseUrl(),
							issueId
					)
			);
			return Optional.empty();
		}

		// A field that exists with a JSON null value gets a fresh table with header. Standard
		// fields also get the start marker; custom fields do not.
		boolean destinationFieldHasNoValue = !fields.hasNonNull(destinationField);
		if (destinationFieldHasNoValue) {
			message.prependStandardHeader();
			return Optional.of(message.toJiraMessage(!isCustomField));
		}

		return Optional.of(appendNewContent(message, fields.get(destinationField).asString(), isCustomField));
	}

	/**
	 * Returns a String with a new Jira message row. Removes the old row, if it exists.
	 */
	private static String appendNewContent(
			MelnevoJiraMessageRow newMessage,
			String destinationFieldOldContent,
			boolean isCustomField
	) {
		// remove the old own message in case tables have to be merged
		int melnevoTableHeaderStartIndex = destinationFieldOldContent.indexOf(MelnevoJiraMessageRow.JIRA_DATACENTER_MELNEVO_HEADER_START_MARKER);
		if (melnevoTableHeaderStartIndex == -1) {
			melnevoTableHeaderStartIndex = destinationFieldOldContent.indexOf(MelnevoJiraMessageRow.JIRA_CLOUD_MELNEVO_HEADER_START_MARKER);
		}

		if (melnevoTableHeaderStartIndex != -1) {
			Matcher matcher = TABLE_PATTERN.matcher(destinationFieldOldContent);
			// The search starts at the header marker, so tables written by users earlier in the
			// field are ignored.
			boolean hasFoundTable = matcher.find(melnevoTableHeaderStartIndex);
			if (!hasFoundTable) {
				// The header marker was found, so the table pattern is expected to match from there on.
				throw new IllegalStateException(
						"Melnevo table header found at index " + melnevoTableHeaderStartIndex
								+ " but TABLE_PATTERN did not match — regex is out of sync with the header markers."
				);
			}
			// The end includes at most one trailing line break. Text after the table is carried
			// over unchanged.
			int melnevoTableEndIndex = matcher.end();
			return updateJiraMessageContent(newMessage, destinationFieldOldContent, melnevoTableHeaderStartIndex,
					melnevoTableEndIndex);
		} else {
			newMessage.prependStandardHeader();
			// An empty old content gets no separator, so the field does not start with a blank
			// line.
			if (StringUtils.isEmpty(destinationFieldOldContent)) {
				return destinationFieldOldContent.concat(newMessage.toJiraMessage(!isCustomField));
			} else {
				// A CRLF separator keeps the new table apart from existing text. Without it, the
				// table's first line would join the last line of the old text.
				return destinationFieldOldContent.concat("\r\n").concat(newMessage.toJiraMessage(!isCustomField));
			}
		}
	}

	private static String updateJiraMessageContent(MelnevoJiraMessageRow newMessage, String destinationFieldOldContent,
												   int melnevoTableHeaderStartIndex, int melnevoTableEndIndex) {
		String contentBeforeTable = destinationFieldOldContent.substring(0, melnevoTableHeaderStartIndex);
		String melnevoGeneratedFieldContent = destinationFieldOldContent.substring(melnevoTableHeaderStartIndex,
				melnevoTableEndIndex);
		String contentAfterTable = destinationFieldOldContent.substring(melnevoTableEndIndex);

		// The rebuilt table reuses the detected line ending. Jira-edited content may use CRLF
		// while generated rows use LF.
		String lineEnding = detectLineEnding(melnevoGeneratedFieldContent);

		String[] lines = StringUtils.splitLines(melnevoGeneratedFieldContent);
		List<String> tableRows = new ArrayList<>();
		// first row contains headers, they should be used as is
		for (int i = 1; i < lines.length; i++) {
			// Drops the existing row for this project, so updating replaces that row instead of
			// adding a second one. Rows of other projects are kept.
			if (!lines[i].startsWith(newMessage.getProjectSpecificLinePrefix())) {
				tableRows.add(lines[i]);
			}
		}

		// The new row is built without the marker and without its trailing "\n". Without stripping
		// it, the join would leave an empty line inside the table.
		tableRows.add(StringUtils.stripSuffix(newMessage.toJiraMessage(false), "\n"));

		// Rows sort as strings, which orders them by escaped project name because each row starts
		// with "|name|". This keeps the order stable across updates from different projects.
		Collections.sort(tableRows);
		// header must be at the top: add again
		tableRows.addFirst(lines[0]);

		String rebuiltTable = String.join(lineEnding, tableRows);
		// join dropped the trailing line ending of the original table — re-attach it so the
		// replaced block has the same structure as what it replaced (and doesn't merge with the
		// following contentAfterTable rows)
		if (melnevoGeneratedFieldContent.endsWith("\n")) {
			rebuiltTable = rebuiltTable + lineEnding;
		}
		return contentBeforeTable + rebuiltTable + contentAfterTable;
	}

	/**
	 * Detects the line ending style used in the given content. Prefers CRLF if any CRLF is present, otherwise LF.
	 */
	private static String detectLineEnding(String melnevoGeneratedFieldContent) {
		// One CRLF anywhere makes the whole table use CRLF. For example, "a\r\nb\nc" gives "\r\n".
		if (melnevoGeneratedFieldContent.contains("\r\n")) {
			return "\r\n";
		}
		return "\n";
	}

	private static Set<String> getDestinationsFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		// A connector without this option has no destinations, and then no field is ever updated.
		return Optional.ofNullable((JiraIssueUpdateConfiguration) connectorDescriptor.retrieveOptionValue(
										   "Add to Jira issues"))
									   .map(JiraIssueUpdateConfiguration::getDestinations)
									   .orElseGet(Collections::emptySet);
	}

	private static List<String> getCookiesFromConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor) {
		return Optional
				.ofNullable((List<String>) connectorDescriptor.retrieveOptionValue("Cookies"))
				.orElseGet(Collections::emptyList);
	}

	private static ExternalAccount getExternalAccountFromConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor,
			ExternalAccountIndex index
	) throws BugTrackerException, StorageException {
		AccountCredentials accountCredentials =
				(AccountCredentials) connectorDescriptor.retrieveOptionValue("Account");
		// A connector without an account cannot build a client, so it fails here, before any Jira
		// call is made.
		if (accountCredentials == null) {
			throw new BugTrackerException("Jira connector without credentials encountered.");
		}
		return index.getExternalAccount(accountCredentials.accountIdentifier())
						 .orElseThrow(() -> new BugTrackerException("Requested credentials do not exist."));
	}

	public String getJiraServerBaseUrl() {
		return jiraClient.getBaseUrl();
	}

	@VisibleForTesting
	Set<String> getDestinations() {
		return destinations;
	}

	@VisibleForTesting
	Map<String, List<String>> getCustomFieldNameToIdMapping() {
		return customFieldNameToIdMapping;
	}
}
