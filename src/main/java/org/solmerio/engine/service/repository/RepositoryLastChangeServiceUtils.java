package org.solmerio.engine.service.repository;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.core.utils.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Static helpers for locating the last commit that touched an element or had a given commit type.
 */
public class RepositoryLastChangeServiceUtils {

	/**
	 * Return the last change log entry for the given path, optionally excluding
	 * non-code commits. If only non-code commits such as external uploads or
	 * code reviews have affected this element, the underlying project will be
	 * searched for the last code commit. Please note that this can be
	 * expensive for large projects.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElement(String uniformPath,
			CommitDescriptor endCommit, boolean excludeNonCodeCommits, ProjectStorageSystem projectStorageSystem, Logger logger)
			throws StorageException {
		// The history is read as of the end commit's branch and timestamp, so later changes are
		// never reported.
		ElementHistoryIndex elementHistoryIndex = projectStorageSystem
				.openProjectIndex(ElementHistoryIndex.class,
						HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		ElementHistoryEntry lastEntry = elementHistoryIndex.getHistoryEntry(uniformPath);
		if (lastEntry == null) {
			return Optional.empty();
		}

		RepositoryLogIndex repoLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate result = repoLogIndex.getEntry(lastEntry.getCommit());
		// An element history entry without a matching log entry yields empty rather than an error.
		if (result == null) {
			return Optional.empty();
		}
		// The expensive raw-store walk runs only when exclusion is requested and the latest entry
		// contains no code commit.
		if (excludeNonCodeCommits  && !result.containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit)) {
			// The special case in which the last commit is not a code commit. Search the raw commit store for previous
			// commits.
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
		}
		return Optional.of(result);
	}
	
	/**
	 * Returns the last commit that has the given commit type, starting at the end commit and walking back through
	 * its parent commits until a commit of the given commit type is found.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastCommitOfType(CommitDescriptor endCommit,
			ECommitType commitType, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		RepositoryLogIndex repoLogIndex = projectStorageSystem.openIndex(RepositoryLogIndex.class);
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openIndex(CommitDescriptorIndex.class);
		
		// Depth-first walk over parents, used as a stack through push and pop. Merge commits push
		// every parent, and visited commits are not tracked, so a shared ancestor can be inspected
		// more than once.
		LinkedList<CommitDescriptor> worklist = new LinkedList<>();
		worklist.push(endCommit);
		while (!worklist.isEmpty()) {
			CommitDescriptor work = worklist.pop();
			@Nullable
			RepositoryLogEntryAggregate workCommitLog = repoLogIndex.getEntry(work);
			// The first commit missing from the log ends the whole search with empty, even if
			// other branches are still queued.
			if (workCommitLog == null) {
				return Optional.empty();
			}
			
			if (workCommitLog.getCommitTypes().contains(commitType)) {
				return Optional.of(workCommitLog);
			}
			ParentedCommitDescriptor workCommitDescriptor = commitDescriptorIndex.getCommit(work);
			workCommitDescriptor.getParentCommits().forEach(worklist::push);
		}
		return Optional.empty();
	}
	
	/**
	 * Return the last change log entry for the given path, excluding external
	 * uploads. If only external uploads or code reviews have affected this
	 * element, the underlying project will be searched for the last commit
	 * that was not an external upload. Please note that this can be
	 * expensive for large projects.
	 */
	public static Optional<RepositoryLogEntryAggregate> findLastChangeForElementExcludingExternalUploads(String uniformPath,
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex, ProjectStorageSystem projectStorageSystem,
			Logger logger) throws StorageException {
		// Always takes the raw-store path, even when the latest entry is already a code commit.
		return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
	}

	private static Optional<RepositoryLogEntryAggregate> findCodeCommitInRawStore(String uniformPath,
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex, ProjectStorageSystem projectStorageSystem,
			Logger logger) throws StorageException {
		IBranchingLayer elementHistoryBranchingLayer = projectStorageSystem
				.openBranchingLayer("elementhistory", ElementHistoryIndex.class);

		// Collects the element's full history from the end commit back to timestamp 0, which is
		// why this can be costly.
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(
				uniformPath, endCommit, 0L,
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null),
				elementHistoryBranchingLayer);
		List<CommitDescriptor> commits = elementHistoryList.stream().map(CommitAssociatedObjectBase::getCommit)
				.collect(Collectors.toList());
		// Entries are fetched in one batch and are expected to line up index by index with
		// commits, with null where no entry exists.
		List<RepositoryLogEntryAggregate> logEntries = repoLogIndex.getEntries(commits);

		// The first matching entry is returned, so this relies on the history list being ordered
		// newest first.
		for (int i = 0; i < commits.size(); i++) {
			// Missing entries are logged and skipped so the search can go on to older commits.
			if (logEntries.get(i) == null) {
				logger.error("No repository log entry found for commit " + commits.get(i));
			} else if (logEntries.get(i).containsConnectorIdentifier(ExternalUploadUtils::isCodeCommit)) {
				return Optional.of(logEntries.get(i));
			}
		}

		logger.error("Did not find last change for " + uniformPath);
		return Optional.empty();
	}
}
