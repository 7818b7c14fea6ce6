package com.melnevo.index.requirements_tracing.triggers.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.gitlab.client.GitLabIssueClient;
import com.melnevo.index.issues.gitlab.client.model.EGitLabIssueState;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes the issues of GitLab projects as spec items. Each run imports the current state of the issues updated
 * since the last run; the issue's IID (unique within its project) is the external ID, preceded by the project's ID and
 * "-" when issues of several projects are imported.
 */
public class GitLabSpecItemChangeSynchronizer extends WorkItemChangeSynchronizerBase<SpecItem> {

	/** The name of the parameter with the labels of the issues to import. */
	public static final String LABELS_PARAMETER = "labels";

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.SpecItems changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.SpecItems();

	/** Only issues with any of these labels are imported (all issues if empty). */
	@StepParameter(value = LABELS_PARAMETER, optional = true)
	private List<String> labels = new ArrayList<>();

	private GitLabIssueClient client;

	@Override
	protected void init() {
		client = new GitLabIssueClient(getUrl(), getPassword(), LOGGER);
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	@Override
	protected IWorkItemChangeSynchronizerStrategy<SpecItem> getStrategy() {
		return changeSynchronizerStrategy;
	}

	@Override
	protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		long since = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		WorkItemUpdateResult.Builder<SpecItem> result = resultBuilder();
		try {
			for (String project : projects) {
				// GitLab's filter includes issues updated exactly at the given time, so the time is checked below
				client.getIssues(project, labels, since == 0 ? null : Instant.ofEpochMilli(since)).forEach(issue -> {
					long updated = issue.updatedAt().toEpochMilli();
					if (updated > since) {
						result.addItem(createSpecItem(issue, Math.max(updated, startTimestamp)));
					}
				});
			}
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve updated issues from GitLab", e);
		}
		return result.build();
	}

	/** Creates the spec item of an issue, stored with the given modification time. */
	private SpecItem createSpecItem(GitLabIssue issue, long modificationTimestamp) {
		List<String> assignees = issue.assignees().stream().map(GitLabUser::username).toList();
		MelnevoIssue melnevoIssue = new MelnevoIssue(new MelnevoIssueId(connectorId,
				(projects.size() > 1 ? issue.projectId() + "-" : "") + issue.issueId()),
				issue.title(), assignees.isEmpty() ? null : assignees.getFirst(), issue.author().username(),
				issue.description() == null ? "" : issue.description(), issue.createdAt().toEpochMilli(),
				modificationTimestamp, issue.state().name(), issue.state() == EGitLabIssueState.CLOSED,
				String.valueOf(issue.webUrl()), List.of(), List.of(), null);
		String type = issue.issueType() == null ? null : issue.issueType().name();
		return new SpecItem(melnevoIssue, assignees.isEmpty() ? List.of() : assignees.subList(1, assignees.size()),
				List.of(), List.of(), List.of(), type,
				type == null ? null : WorkItemUtils.generateWorkItemNameAbbreviation(type));
	}
}
