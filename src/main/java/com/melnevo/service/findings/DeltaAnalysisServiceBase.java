/*
 * Finds the commits in a range from a start commit to an end commit that touched a given path, for
 * delta analysis services built on this abstract class. getRelevantCommits takes one of two
 * routes. The spec item route repeats the lookup on every possible spec item branch, with the
 * start and end timestamps moved onto that branch. The code route first expands the path into
 * concrete code paths at both ends of the range. Both routes end in getCommits, which walks the
 * end commit's first-parent history back to the start timestamp and keeps the commits whose logged
 * file changes fall under the paths.
 */
package com.melnevo.service.findings;

import com.google.common.collect.Iterables;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.findings.calculation.SpecItemUtils;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.VirtualCodePathUtils;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Service which provides basic functions for delta analysis of findings.
 */
public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/** Returns list of relevant commits in range. */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			UniformPath uniformPath, boolean onlySpecItemFindings) throws StorageException {
		// The flag decides whether to search the spec item branches derived from the end commit's
		// branch or the requested branch itself.
		if (onlySpecItemFindings) {
			return getSpecItemCommits(startCommit, endCommit, uniformPath);
		} else {
			return getCodeCommits(startCommit, endCommit, uniformPath);
		}
	}

	/** Returns commits that contain at least one matching code path. */
	private List<CommitDescriptor> getCodeCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			UniformPath uniformPath) throws StorageException {
		// Resolving the path at both the start and the end and taking the union means a code path
		// that existed at only one end of the range is still counted.
		Set<UniformPath> uniformPaths = resolveVirtualPath(startCommit, endCommit, uniformPath);
		return getCommits(startCommit, endCommit, uniformPaths);
	}

	/** Returns commits that touch at least one of the given paths. */
	private List<CommitDescriptor> getCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			Set<UniformPath> uniformPaths) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// The end commit need not be a real commit, so the index supplies the first actual commit
		// at or before it, bounded by the start timestamp; if there is none, the range holds no
		// commits.
		Optional<CommitDescriptor> actualEndCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit,
				startCommit.getTimestamp());
		if (actualEndCommit.isEmpty()) {
			return Collections.emptyList();
		}

		// The history follows first parents only, so commits reached only through merged side
		// branches are not scanned.
		List<CommitDescriptor> commits = new ArrayList<>(commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
				actualEndCommit.get(), startCommit.getTimestamp()));

		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		// The optimized lookup by path is only possible for a single path
		if (uniformPaths.size() == 1) {
			UniformPath uniformPath = Iterables.getOnlyElement(uniformPaths);
			// Commits whose logged commit types show they cannot hold paths of this type are
			// dropped before the per-path lookup.
			List<CommitDescriptor> commitsToScan = commitsThatMayContainCodePaths(commits, uniformPath.getType());
			// The keys of the path lookup are the matching commits, returned sorted; the
			// multi-path branch below returns them in HashSet order instead.
			return logFileIndex.getCodePathsByCommits(commitsToScan, uniformPath).getKeys().stream().sorted().toList();
		} else {
			Predicate<UniformPath> includedPredicate = VirtualCodePathUtils.isIncludedInTree(uniformPaths);
			// A set is used because one commit can have several file entries under the paths but
			// must appear once.
			Set<CommitDescriptor> result = new HashSet<>();
			List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(commits);
			for (RepositoryLogFileEntry logFileEntry : logFileEntries) {
				if (includedPredicate.test(logFileEntry.getUniformPath())) {
					result.add(logFileEntry.getCommit());
				}
			}

			return new ArrayList<>(result);
		}
	}

	/**
	 * Pairs each commit with its log aggregate by position, so this relies on getEntries returning
	 * one entry per commit in the same order.
	 */
	private List<CommitDescriptor> commitsThatMayContainCodePaths(List<CommitDescriptor> commits,
			UniformPath.EType pathType) throws StorageException {
		List<@Nullable RepositoryLogEntryAggregate> logEntries = openProjectIndex(RepositoryLogIndex.class, null)
				.getEntries(commits);
		List<CommitDescriptor> result = new ArrayList<>();
		for (Pair<CommitDescriptor, @Nullable RepositoryLogEntryAggregate> commitAndLogEntry : CollectionUtils.zip(
				commits, logEntries)) {
			RepositoryLogEntryAggregate logEntry = commitAndLogEntry.getSecond();
			// A commit with no log aggregate is kept; only an aggregate whose commit types rule
			// out the path type removes the commit.
			if (logEntry != null &&
					!RepositoryLogFileIndex.mayContainCodePaths(logEntry.getCommitTypes(), pathType)) {
				continue;
			}
			result.add(commitAndLogEntry.getFirst());
		}
		return result;
	}

	/** Returns commits concerning the given spec items in the time range. */
	private List<CommitDescriptor> getSpecItemCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			UniformPath uniformPath) throws StorageException {
		// For each candidate branch, only the branch name changes; the start and end timestamps
		// come from the given commits.
		Set<String> specItemBranches = SpecItemUtils.getPossibleSpecItemBranches(endCommit.getBranchName(),
				serviceInfo.getPrimaryPublicId(), getIndexLayer());
		List<CommitDescriptor> commitsForAllSpecItemBranches = new ArrayList<>();
		for (String specItemBranch : specItemBranches) {
			CommitDescriptor branchAdjustedStartCommit = new CommitDescriptor(specItemBranch,
					startCommit.getTimestamp());
			CommitDescriptor branchAdjustedEndCommit = new CommitDescriptor(specItemBranch, endCommit.getTimestamp());
			// Results from all branches are appended without removing duplicates, and an empty
			// branch set yields an empty list.
			commitsForAllSpecItemBranches.addAll(
					getCommits(branchAdjustedStartCommit, branchAdjustedEndCommit, Set.of(uniformPath)));
		}

		return commitsForAllSpecItemBranches;
	}

	/** Resolves virtual path. */
	private Set<UniformPath> resolveVirtualPath(CommitDescriptor startCommit, CommitDescriptor endCommit,
			UniformPath uniformPath) throws StorageException {
		return CollectionUtils.unionSet(resolveVirtualPath(startCommit, uniformPath),
				resolveVirtualPath(endCommit, uniformPath));
	}

	/** Resolves virtual path. */
	private Set<UniformPath> resolveVirtualPath(CommitDescriptor commit, UniformPath uniformPath)
			throws StorageException {
		// The expansion reads storage as of the given commit, so a virtual path can resolve to
		// different code paths at different commits.
		return VirtualCodePathUtils.resolveToCodePaths(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readCommit(commit));
	}
}
