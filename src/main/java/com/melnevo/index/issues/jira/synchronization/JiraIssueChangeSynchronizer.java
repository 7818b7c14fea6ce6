/*
 * Turns cached Jira issue JSON into MelnevoIssue objects for the shared Jira synchronization flow,
 * and can optionally report obsolete issues for deletion. The base class's parser calls
 * createIssue once per parsed issue. That call goes to the static createMelnevoIssue, which
 * gathers additional fields and prefers the rendered description. After each update pass, the base
 * calls performCleanupIfNecessary. When cleanup is enabled, it first cleans the global cache and
 * then lets WorkItemCleaner compare against the issue ids still stored for this configuration.
 */
package com.melnevo.index.issues.jira.synchronization;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheUpdater;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Builds MelnevoIssue objects from cached Jira JSON. Deleting obsolete issues is optional and
 * controlled by the cleanup-enabled step parameter.
 */
public class JiraIssueChangeSynchronizer extends JiraWorkItemChangeSynchronizerBase<MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";

	/**
	 * When this is false, performCleanupIfNecessary skips both the cache cleanup and the issue
	 * deletion, and returns an empty map.
	 */
	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	private boolean cleanupEnabled;

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.Issues changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.Issues();

	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	@Override
	protected IWorkItemChangeSynchronizerStrategy<MelnevoIssue> getStrategy() {
		return changeSynchronizerStrategy;
	}

	@Override
	protected MelnevoIssue createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
										 List<String> customFieldValues, Map<String, String> typeAbbreviation) {
		// The typeAbbreviation map is not used here; the connector id comes from the base class
		// instead of being a parameter.
		return createMelnevoIssue(jiraIssue, getConnectorId(), url, customFieldNames, customFieldValues);
	}

	/** Creates a {@link MelnevoIssue} from the given {@link JiraJsonIssue}. */
	public static MelnevoIssue createMelnevoIssue(JiraJsonIssue jiraIssue, String connectorId, String url,
													  List<String> customFieldNames, List<String> customFieldValues) {
		// Both lists start empty and are filled by addAdditionalFields from the issue fields and
		// the resolved custom field names and values, so they stay aligned by index.
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();

		JiraJsonIssue.addAdditionalFields(jiraIssue.fields(), jiraIssue.key(), customFieldNames, customFieldValues,
				additionalFieldNames, additionalFieldValues);

		return JiraJsonIssue.createMelnevoIssue(jiraIssue.key(), connectorId, url, jiraIssue.fields(),
				getRenderedDescription(jiraIssue), additionalFieldNames, additionalFieldValues);
	}

	private static String getRenderedDescription(JiraJsonIssue jiraJsonIssue) {
		// Falls back to the plain-text description when the rendered block is missing entirely or
		// carries no description, and logs a warning for each such issue.
		if (jiraJsonIssue.renderedFields() == null || jiraJsonIssue.renderedFields().description() == null) {
			LOGGER.warn("No rendered description for Jira issue found, using plain text description instead.");
			return jiraJsonIssue.fields().description();
		}

		return jiraJsonIssue.renderedFields().description();
	}

	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		if (!cleanupEnabled) {
			return Collections.emptyMap();
		}
		// This updater gets Duration.ZERO instead of the polling interval that the base class
		// passes on its update path.
		JiraGlobalCacheUpdater updater = new JiraGlobalCacheUpdater(configuration, Duration.ZERO, jiraGlobalCacheIndex);
		try {
			// The cache is cleaned before WorkItemCleaner runs, so the stored-id supplier below
			// reads the ids that remain after cleanup.
			updater.performCacheCleanupIfNeeded(getCurrentImportStart());
		} catch (ServiceCallException e) {
			// Wrapped because this method declares only BugTrackerException and StorageException.
			throw new BugTrackerException("Failed to perform cache cleanup.", e);
		}
		// The ids are supplied lazily and copied into a HashSet, so the index is only queried when
		// WorkItemCleaner and cleanupStrategy decide to clean.
		return new WorkItemCleaner<>(getStrategy(), cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(),
						() -> new HashSet<>(
								jiraGlobalCacheIndex.getAllStoredIssueIds(configuration.getConfigurationId())));
	}
}
