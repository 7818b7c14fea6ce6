/*
 * Holds the shared flow for Jira synchronizers that read issues from a global cache index. init
 * builds a JiraConnectionConfiguration from the step parameters and the inherited url,
 * credentials, projects and custom fields. It then replaces that object with the one resolved by
 * the cache index and registers its field types. retrieveUpdatedItems refreshes the cache and
 * reads the ids of issues changed since the last scan. It loads their JSON in batches, parses them
 * through JiraIssueParser, which calls the subclass's createIssue, and finally adds the deletions
 * from the subclass's performCleanupIfNecessary. init must run first, because configuration is
 * only assigned there.
 */
package com.melnevo.index.issues.jira.synchronization;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheIndex;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheUpdater;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Synchronizes Jira issues using their global {@link JiraGlobalCacheIndex} instance. */
public abstract class JiraWorkItemChangeSynchronizerBase<T extends MelnevoIssue>
		extends WorkItemChangeSynchronizerBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ISSUE_PATH = "browse/";

	/**
	 * Each entry is a cookie name and value joined by '='. The entries go into the configuration's
	 * cache input, so changing them changes the configuration hash.
	 */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";
	/**
	 * Only the first element of each pair goes into the connection options as an issue type
	 * filter; the full pairs become the map handed to the parser.
	 */
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private PairList<String, String> issueTypes = new PairList<>();

	public static final String JIRA_INSTANCE_TYPE_PARAMETER_NAME = "jira-instance-type-name";
	@StepParameter(value = JIRA_INSTANCE_TYPE_PARAMETER_NAME, optional = true)
	private @Nullable EJiraInstanceType jiraInstanceType;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	protected JiraGlobalCacheIndex jiraGlobalCacheIndex;

	/**
	 * Null until init runs, and afterwards it is the object returned by the cache index.
	 */
	protected JiraConnectionConfiguration configuration;

	@Override
	protected void init() throws BugTrackerException {
		JiraConnectionOptions connectionOptions =
				new JiraConnectionOptions(jiraInstanceType, cookieStringList, projects, issueTypes.getFirstList(),
						customFields.toMap());
		// The constructor appends a trailing '/' to the url. Its hash covers the url, cookies,
		// projects, issue types and custom fields, but not the credentials or the instance type.
		JiraConnectionConfiguration configuration =
				new JiraConnectionConfiguration(getUrl(), getUsername(), getPassword(), connectionOptions);
		try {
			// The configuration ID, resolved custom fields and field types used later are read
			// from this returned object, not from the local one built above.
			this.configuration = jiraGlobalCacheIndex.resolveConfiguration(configuration);
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Jira configuration could not be resolved: " + e.getMessage(), e);
		}
		addFieldTypeMappings(this.configuration.getResolvedFieldTypes());
	}

	@Override
	protected WorkItemChangeSynchronizerBase.WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp,
																						  long startTimestamp,
																						  long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		try {
			// The cache is refreshed before the changed ids are read, so issues fetched during
			// this call are included in the same pass.
			new JiraGlobalCacheUpdater(configuration, pollingInterval, jiraGlobalCacheIndex).updateCacheDataIfNeeded();
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Failed to perform Jira global cache update: " + e.getMessage(), e);
		}
		// The issue link prefix is normalized: both "x" and "x/" become "x/browse/".
		JiraIssueParser<T> issueParser =
				new JiraIssueParser<>(
						StringUtils.ensureEndsWith(getUrl(), "/") + ISSUE_PATH,
						connectorId,
						configuration.getResolvedCustomJiraFields(),
						startTimestamp,
						lastScanTimestamp,
						onlyItemsChangedAfterTimestamp,
						issueTypes.toMap(),
						this::createIssue,
						unknownIssueIds -> filterToUnknownIssues(unknownIssueIds)
				);
		WorkItemChangeSynchronizerBase.WorkItemUpdateResult.Builder<T> resultBuilder = resultBuilder();

		// Uses lastScanTimestamp rather than startTimestamp, so every issue cached after the
		// previous scan is reparsed.
		List<String> changedIssueIds =
				jiraGlobalCacheIndex.getIssueIdsChangedSince(configuration.getConfigurationId(), lastScanTimestamp);
		LOGGER.debug("Changed issue id's for the connector {}: {}", configuration.getConfigurationId(),
				String.join(",", changedIssueIds));
		// Loads JSON in chunks of at most 1000 ids, so 2500 changed ids lead to lookups of 1000,
		// 1000 and 500.
		for (List<String> batch : Lists.partition(changedIssueIds, 1_000)) {
			// Null entries, meaning ids with no stored JSON, are dropped before parsing.
			List<String> jsonContent =
					CollectionUtils.filter(jiraGlobalCacheIndex.getIssueJsonContent(configuration.getConfigurationId(), batch),
							Objects::nonNull);
			resultBuilder.addItemsWithTimestampAndAuthor(issueParser.parseIssues(jsonContent));
		}

		// Deletions are requested on every update call after all changed items are added; the
		// subclass decides whether anything is actually removed.
		return resultBuilder.addDeletions(performCleanupIfNecessary()).build();
	}

	/**
	 * Creates an issue for the provided {@code jiraIssue} and info.
	 */
	protected abstract T createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
									 List<String> customFieldValues, Map<String, String> typeAbbreviation);

	/**
	 * Delete obsolete cache entries. See {@link com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy} and
	 * {@link JiraGlobalCacheUpdater} for details how cache cleanup assures that no existing issues are deleted.
	 */
	protected abstract Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException;

}
