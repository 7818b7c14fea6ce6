package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileChurn;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;
import com.melnevo.wia.MelnevoIssue;

/**
 * Turns repository log entries of a project into {@link ExtendedRepositoryLogEntry}s: the author is resolved to the
 * user, the parents of the commit are added, and the file churn (with moved and copied files detected from the
 * element history), finding churn, number of commit alerts, linked issues and the link to the commit on the platform
 * of its repository are determined.
 */
public class LogEntryResolver {

	private final UserAliasLookup userAliasLookup;

	private final SchemaAwareStorageSystem projectStorageSystem;

	private final PublicProjectId projectId;

	private final IndexLayer indexLayer;

	private LogEntryResolver(UserAliasLookup userAliasLookup, SchemaAwareStorageSystem projectStorageSystem,
			PublicProjectId projectId, IndexLayer indexLayer) {
		this.userAliasLookup = userAliasLookup;
		this.projectStorageSystem = projectStorageSystem;
		this.projectId = projectId;
		this.indexLayer = indexLayer;
	}

	/** Creates a resolver for the project of the service call. */
	public static LogEntryResolver of(IMelnevoServiceInfo serviceInfo) throws StorageException {
		return of(serviceInfo, UserAliasLookup.createInstance(serviceInfo.getGlobalStorageSystem()));
	}

	/** Creates a resolver for the project of the service call, resolving users with the given lookup. */
	public static LogEntryResolver of(IMelnevoServiceInfo serviceInfo, UserAliasLookup userAliasLookup) {
		return of(userAliasLookup, serviceInfo.getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(),
				serviceInfo.getIndexLayer());
	}

	/** Creates a resolver for the given project. */
	public static LogEntryResolver of(UserAliasLookup userAliasLookup, SchemaAwareStorageSystem projectStorageSystem,
			PublicProjectId projectId, IndexLayer indexLayer) {
		return new LogEntryResolver(userAliasLookup, projectStorageSystem, projectId, indexLayer);
	}

	/** Returns the ID of the project whose entries are resolved. */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	/** Returns the index layer of the project. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/**
	 * Resolves the aggregated entries (one per commit, merging the entries of all connectors into the entry of the
	 * primary connector).
	 *
	 * @param mergeRequestId the merge request the commits are shown for; if given, the external links point to the
	 *                       commits within that merge request.
	 */
	public List<ExtendedRepositoryLogEntry> resolveRepositoryLogEntryAggregatesAsAggregatedEntries(
			List<RepositoryLogEntryAggregate> aggregates, @Nullable String mergeRequestId) throws StorageException {
		return resolveExtendedRepositoryLogEntry(
				CollectionUtils.map(aggregates, RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryConnector),
				mergeRequestId);
	}

	/**
	 * Resolves the entries.
	 *
	 * @param mergeRequestId the merge request the commits are shown for; if given, the external links point to the
	 *                       commits within that merge request.
	 */
	public List<ExtendedRepositoryLogEntry> resolveExtendedRepositoryLogEntry(List<RepositoryLogEntry> entries,
			@Nullable String mergeRequestId) throws StorageException {
		if (entries.isEmpty()) {
			return new ArrayList<>();
		}
		List<CommitDescriptor> commits = CollectionUtils.map(entries, RepositoryLogEntry::getCommit);
		List<ParentedCommitDescriptor> parentedCommits = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getCommits(commits);
		List<@Nullable FindingChurnCount> findingChurns = projectStorageSystem
				.openProjectIndex(FindingChurnCountIndex.class, null).getEntries(commits);
		Map<CommitDescriptor, CommitAlerts> alertsByCommit = new HashMap<>();
		for (CommitAlerts alerts : projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null)
				.getEntries(commits)) {
			if (alerts != null) {
				alertsByCommit.put(alerts.getCommit(), alerts);
			}
		}
		List<List<String>> issueIdsByCommit = projectStorageSystem
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null).getIssuesForCommits(commits);
		Map<CommitDescriptor, List<RepositoryLogFileEntry>> fileEntriesByCommit = IndexUtils
				.openRepositoryLogFileIndex(projectStorageSystem).getEntriesByCommits(commits).stream()
				.collect(Collectors.groupingBy(RepositoryLogFileEntry::getCommit));
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);

		List<ExtendedRepositoryLogEntry> result = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			RepositoryLogEntry entry = entries.get(i);
			CommitDescriptor commit = entry.getCommit();
			ParentedCommitDescriptor parentedCommit = parentedCommits.get(i);
			if (parentedCommit == null) {
				parentedCommit = new ParentedCommitDescriptor(commit, List.of());
			}
			UserResolvedRepositoryLogEntry resolvedEntry = new UserResolvedRepositoryLogEntry(entry, parentedCommit,
					userAliasLookup.resolveUserInfo(entry.getAuthor()));
			FindingChurnCount findingChurn = findingChurns.get(i);
			if (findingChurn == null) {
				findingChurn = new FindingChurnCount(commit, 0, 0, 0, 0, 0);
			}
			CommitAlerts alerts = alertsByCommit.get(commit);
			int alertCount = 0;
			if (alerts != null) {
				alertCount = alerts.getAlertCount();
			}
			result.add(new ExtendedRepositoryLogEntry(resolvedEntry,
					determineFileChurn(entry, fileEntriesByCommit.get(commit)), findingChurn, alertCount,
					resolveIssues(issueIdsByCommit.get(i), issueIndex),
					determineExternalLink(entry, mergeRequestId, metaIndex)));
		}
		return result;
	}

	/**
	 * Determines the file churn of the entry. Files that were moved or copied (according to the element history) are
	 * counted as such instead of as added (and, for moves, deleted) files.
	 */
	private RepositoryLogFileChurn determineFileChurn(RepositoryLogEntry entry,
			@Nullable List<RepositoryLogFileEntry> fileEntries) throws StorageException {
		int moved = 0;
		int copied = 0;
		if (fileEntries != null && !fileEntries.isEmpty()) {
			CommitDescriptor commit = entry.getCommit();
			ElementHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			for (RepositoryLogFileHistoryEntry historyEntry : RepositoryLogFileUtils
					.augmentWithHistoryInformation(fileEntries, historyIndex)) {
				if (historyEntry.getChangeType() == EElementHistoryChangeType.MOVE) {
					moved++;
				} else if (historyEntry.getChangeType() == EElementHistoryChangeType.COPY) {
					copied++;
				}
			}
		}
		int added = Math.max(0, entry.getNumAddedFiles() - moved - copied);
		int deleted = Math.max(0, entry.getNumDeletedFiles() - moved);
		return new RepositoryLogFileChurn(added, entry.getNumChangedFiles(), deleted, moved, copied);
	}

	/** Returns the status of the linked issues that are known. */
	private static List<MelnevoIssueStatus> resolveIssues(@Nullable List<String> issueIds, IssueIndex issueIndex)
			throws StorageException {
		List<MelnevoIssueStatus> issues = new ArrayList<>();
		if (CollectionUtils.isNullOrEmpty(issueIds)) {
			return issues;
		}
		for (MelnevoIssue issue : issueIndex.getIssuesForInternalIds(issueIds)) {
			if (issue != null) {
				issues.add(new MelnevoIssueStatus(issue));
			}
		}
		return issues;
	}

	/**
	 * Returns the link to the commit on the platform of its repository (within the merge request if one is given),
	 * from the link templates stored by the repository connector, or {@code null} if there is no template.
	 */
	private static @Nullable String determineExternalLink(RepositoryLogEntry entry, @Nullable String mergeRequestId,
			MetaIndex metaIndex) throws StorageException {
		String connectorIdentifier = entry.getConnectorIdentifier();
		if (connectorIdentifier == null) {
			return null;
		}
		Optional<String> template;
		if (mergeRequestId != null) {
			template = metaIndex.getExternalLinkTemplateForCommitInMergeRequest(connectorIdentifier);
		} else {
			template = metaIndex.getExternalLinkTemplateForCommit(connectorIdentifier);
		}
		return template.map(link -> link.replace("{commitId}", entry.getRevision()).replace("{mergeRequestId}",
				String.valueOf(mergeRequestId))).orElse(null);
	}
}
