package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.IExternalToolIssueCustomFieldValidationResult;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for Jira connectors.
 */
public final class JiraConnectorUtils {

	/** Prefix of the IDs of Jira's custom fields. */
	private static final String CUSTOM_FIELD_ID_PREFIX = "customfield_";

	private JiraConnectorUtils() {
		// utility class
	}

	/**
	 * Resolves the configured custom fields (by name or ID, each with whether its value is a user name) to the fields
	 * Jira knows. A field given by name resolves to the first field of that name.
	 */
	public static List<IExternalToolIssueCustomFieldValidationResult> validateCustomJiraFields(
			PairList<String, Boolean> customFields, JiraClient jiraClient) throws BugTrackerException {
		Map<String, List<String>> idsByName;
		try {
			idsByName = jiraClient.getCustomFieldMapping();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not load the fields of Jira: " + e.getMessage(), e);
		}
		List<IExternalToolIssueCustomFieldValidationResult> results = new ArrayList<>();
		customFields.forEach((field, isUserName) -> results.add(validate(field, isUserName, idsByName)));
		return results;
	}

	private static IExternalToolIssueCustomFieldValidationResult validate(String field, boolean isUserName,
			Map<String, List<String>> idsByName) {
		List<String> ids = idsByName.get(field);
		if (ids != null && !ids.isEmpty()) {
			return IExternalToolIssueCustomFieldValidationResult
					.success(new ExternalToolIssueCustomField(ids.getFirst(), field, isUserName));
		}
		for (Map.Entry<String, List<String>> entry : idsByName.entrySet()) {
			if (entry.getValue().contains(field) || entry.getValue().contains(CUSTOM_FIELD_ID_PREFIX + field)) {
				String id = entry.getValue().contains(field) ? field : CUSTOM_FIELD_ID_PREFIX + field;
				return IExternalToolIssueCustomFieldValidationResult
						.success(new ExternalToolIssueCustomField(id, entry.getKey(), isUserName));
			}
		}
		return IExternalToolIssueCustomFieldValidationResult
				.failure("Custom field '" + field + "' does not exist in Jira and is not imported.");
	}

	/**
	 * Whether a Jira connector of the project is set to hide resolved findings in issue badges (see
	 * {@link BugTrackerConnectorDescriptorBase#HIDE_RESOLVED_FINDINGS_OPTION_NAME}).
	 */
	public static boolean shouldHideResolveFindingsInBadges(ProjectStorageSystem projectStorageSystem, Logger logger)
			throws StorageException {
		List<ConnectorConfiguration> jiraConnectors = ProjectConfigurationUtils
				.getProjectConfiguration(projectStorageSystem, false)
				.getConnectorsByName(EIssueTracker.JIRA.getReadableName());
		if (jiraConnectors.size() > 1) {
			logger.debug("Several Jira connectors; resolved findings are hidden if any of them says so");
		}
		return jiraConnectors.stream().anyMatch(connector -> Boolean.parseBoolean(
				connector.getOptionValue(BugTrackerConnectorDescriptorBase.HIDE_RESOLVED_FINDINGS_OPTION_NAME)));
	}
}
