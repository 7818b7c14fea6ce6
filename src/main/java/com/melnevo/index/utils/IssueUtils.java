package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

/** Helpers to look up issues and their relations. */
public final class IssueUtils {

	private IssueUtils() {
		// utility class
	}

	/**
	 * Returns the latest version of the issue with the given ID from the issue history. The ID is either the internal
	 * ID ({@code <connector>|<issue id>}) or, if unique among the current issues, the plain ID of the issue tracker.
	 *
	 * @param includeDeletedIssues
	 *            whether issues that are no longer among the current issues (but still in the history) are returned
	 */
	public static Optional<MelnevoIssue> getSingleIssueHistoryForId(IssueHistoryIndex issueHistoryIndex,
			IssueIndexBase<?> issueIndex, String issueId, boolean includeDeletedIssues) throws StorageException {
		String internalId;
		if (MelnevoIssueId.isValidInternalId(issueId)) {
			internalId = issueId;
			if (!includeDeletedIssues && !issueIndex.containsIssue(MelnevoIssueId.fromInternalId(issueId))) {
				return Optional.empty();
			}
		} else {
			List<MelnevoIssueId> matches = new ArrayList<>();
			for (MelnevoIssue issue : issueIndex.getAllIssues()) {
				if (issue.getId().getExternalId().equals(issueId)) {
					matches.add(issue.getId());
				}
			}
			if (matches.size() != 1) {
				return Optional.empty();
			}
			internalId = matches.getFirst().getInternalId();
		}
		return Optional.ofNullable(issueHistoryIndex.getById(internalId));
	}

	/** Returns the current issues by the ID of their parent issue. */
	public static Map<MelnevoIssueId, List<MelnevoIssue>> buildChildrenMap(IssueIndexBase<?> issueIndex)
			throws StorageException {
		Map<MelnevoIssueId, List<MelnevoIssue>> childrenByParentId = new HashMap<>();
		for (MelnevoIssue issue : issueIndex.getAllIssues()) {
			issue.getParentId()
					.ifPresent(parentId -> childrenByParentId.computeIfAbsent(parentId, id -> new ArrayList<>()).add(issue));
		}
		return childrenByParentId;
	}

	/** Returns the first and last commit that refer to the issue, if any. */
	public static Optional<FirstLastCommit> determineFirstAndLastCommitForIssue(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		RepositoryCommitIssueMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		return mappingIndex.getFirstAndLastCommitForIssue(issueId.getInternalId());
	}
}
