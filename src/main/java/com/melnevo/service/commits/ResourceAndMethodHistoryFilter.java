package com.melnevo.service.commits;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.testgap.method_history.MethodHistoryEntry;
import com.melnevo.service.testgap.method_history.UserResolvedMethodHistoryEntry;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * General filter for commit history entries. It filters given entries by the
 * commit type, commit attribute and branch name. Filters can be either applied
 * to a {@link SortedSet} of {@link MethodHistoryEntry}s or to a {@link List} of
 * {@link RepositoryLogFileHistoryEntry}s.
 */
public class ResourceAndMethodHistoryFilter extends RepositoryLogFilterBase {

	@Hidden
	private final CommitAlertIndex commitAlertIndex;

	private ResourceAndMethodHistoryFilter(RepositoryLogFilter repositoryLogFilterParam,
			CommitAlertIndex commitAlertIndex, String filteringBranchName) {
		super(repositoryLogFilterParam.commitTypes, repositoryLogFilterParam.commitAttribute,
				repositoryLogFilterParam.excludeOtherBranches, repositoryLogFilterParam.excludeEmptyCommits, filteringBranchName);
		this.commitAlertIndex = commitAlertIndex;
	}

	/**
	 * Creates a new ResourceAndMethodHistoryFilter from the given filter
	 * parameters.
	 * <p>
	 * If no commit types are given and neither other branches nor empty commits
	 * are excluded, null is returned.
	 *
	 * @param commitAlertIndex optional, only required for filtering by commit
	 *                         attribute.
	 */
	public static ResourceAndMethodHistoryFilter createFromFilterParam(
			RepositoryLogFilter repositoryLogFilterParam,
			CommitAlertIndex commitAlertIndex, String filteringBranchName) {
		// A null result means no filter is needed, so callers must handle null. A commit attribute
		// alone does not produce a filter.
		if (CollectionUtils.isNullOrEmpty(repositoryLogFilterParam.commitTypes) && !repositoryLogFilterParam.excludeOtherBranches
			&& !repositoryLogFilterParam.excludeEmptyCommits) {
			return null;
		}
		return new ResourceAndMethodHistoryFilter(repositoryLogFilterParam, commitAlertIndex, filteringBranchName);
	}

	/**
	 * Filters the given results to only contain those that fulfill the conditions
	 * of
	 * this object.
	 *
	 * @param resolvedResults The unfiltered result
	 * @return The filtered results
	 */
	public SortedSet<UserResolvedMethodHistoryEntry> filterMethodHistoryEntries(
			SortedSet<UserResolvedMethodHistoryEntry> resolvedResults, RepositoryLogFileIndex repositoryLogFileIndex,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {
		// This mutates the shared commitTypes, so code commits stay allowed from then on, also in
		// later calls on the same filter. If commitTypes was empty before, only code commits pass
		// the type check at the end of filter.
		commitTypes.add(ECommitType.CODE_COMMIT);
		// A TreeSet restores sorted order, since filter returns a List.
		return new TreeSet<>(
				filter(resolvedResults,
						IFilterDescriber.of(MethodHistoryEntry::getCommit, u -> u.uniformPath),
						repositoryLogFileIndex, repositoryLogIndex));
	}

	/**
	 * Filters the given results to only contain those that fulfill the conditions
	 * of
	 * this object.
	 *
	 * @param resolvedResults The unfiltered result
	 * @return The filtered results
	 */
	public List<RepositoryLogFileHistoryEntry> filterLogFileHistoryEntries(
			List<RepositoryLogFileHistoryEntry> resolvedResults, RepositoryLogFileIndex repositoryLogFileIndex,
			RepositoryLogIndex repositoryLogIndex, String originalBranchName) throws StorageException {

		// If no filter could remove anything, the same list instance is returned without index
		// lookups.
		if (!canHaveAnyEffect(resolvedResults, originalBranchName)) {
			return resolvedResults;
		}

		return filter(resolvedResults,
				IFilterDescriber.of(CommitAssociatedObjectBase::getCommit,
						entry -> UniformPath.parse(entry.getUniformPath())),
				repositoryLogFileIndex,
				repositoryLogIndex);
	}

	/**
	 * Adapts the two entry types, so filter can read a commit and a uniform path from either.
	 */
	private interface IFilterDescriber<T> {

		CommitDescriptor getCommit(T element);

		UniformPath getUniformPath(T element);

		static <T> IFilterDescriber<T> of(
				Function<? super T, ? extends CommitDescriptor> commit,
				Function<? super T, ? extends UniformPath> uniformPath) {
			return new IFilterDescriber<>() {
				@Override
				public CommitDescriptor getCommit(T element) {
					return commit.apply(element);
				}

				@Override
				public UniformPath getUniformPath(T element) {
					return uniformPath.apply(element);
				}
			};
		}
	}

	/**
	 * Each step narrows the previous result in order: branch, empty commits, alerts, then commit
	 * types. The commit type check runs last because it needs one log file index lookup per
	 * remaining element.
	 */
	private <T> List<T> filter(Collection<T> elements, IFilterDescriber<? super T> describer,
			RepositoryLogFileIndex repositoryLogFileIndex, RepositoryLogIndex repositoryLogIndex) throws StorageException {
		if (excludeOtherBranches) {
			elements = elements.stream()
					.filter(entry -> describer.getCommit(entry).isOnBranch(filteringBranchName)).toList();
		}
		if (excludeEmptyCommits) {
			elements = IStreamWithException.wrap(elements.stream()).withException(StorageException.class)
					.filter(element -> {
						IRepositoryLogEntry logEntry = repositoryLogIndex.getEntry(describer.getCommit(element));
						// Commits without a log entry are kept, since they cannot be shown to be
						// empty.
						return logEntry == null || !logEntry.isEmpty();
					}).collect(Collectors.toList());
		}
		// Only HAS_ALERTS filters here. Elements with no alert entry are dropped. commitAlertIndex
		// must be non-null in this case.
		if (commitAttribute != null && commitAttribute == ECommitAttribute.HAS_ALERTS) {
			elements = IStreamWithException.wrap(elements.stream()).withException(StorageException.class)
					.filter(element -> {
						CommitAlerts alerts = commitAlertIndex.getEntry(describer.getCommit(element));
						return alerts != null && alerts.getAlertCount() > 0;
					}).collect(Collectors.toList());
		}
		// If all types are allowed (e.g. commitTypes is empty), every element passes, so the log file
		// index lookups are skipped.
		if (allowsAnyCommitType()) {
			return new ArrayList<>(elements);
		}
		List<T> result = new ArrayList<>();
		for (T element : elements) {
			Set<ECommitType> logFileCommitTypes = repositoryLogFileIndex
					.getEntries(describer.getCommit(element), describer.getUniformPath(element)).keySet();
			// An element passes only if one of its log file commit types is in commitTypes.
			if (logFileCommitTypes.isEmpty()) {
				// If we don't have any log file data at all for a file in a given commit,
				// we assume it's an external analysis commit.
				logFileCommitTypes = Set.of(ECommitType.EXTERNAL_ANALYSIS);
			}
			if (logFileCommitTypes.stream().noneMatch(commitTypes::contains)) {
				continue;
			}
			result.add(element);
		}

		return result;
	}

	/**
	 * Returns false only when every filter setting allows everything. This lets the caller skip
	 * all index lookups.
	 */
	private boolean canHaveAnyEffect(List<RepositoryLogFileHistoryEntry> entries, String originalBranchName) {
		return !allowsAnyCommitAttribute()
				|| !allowsAnyCommitType()
				|| excludeOtherBranches
				|| excludeEmptyCommits
				|| hasActiveBranchFilter(entries, originalBranchName);
	}

	private boolean hasActiveBranchFilter(List<RepositoryLogFileHistoryEntry> entries, String originalBranchName) {
		// Active only when a branch is set and some entry lies off the original branch. An empty
		// list never counts as active.
		return filteringBranchName != null && !entries.stream()
				.allMatch(entry -> entry.getCommit().isOnBranch(originalBranchName));
	}

	private boolean allowsAnyCommitType() {
		// Duplicates are removed before the count is compared with the number of enum values. For
		// example, a list with 3 distinct types out of 3 values allows all types.
		return CollectionUtils.isNullOrEmpty(commitTypes) || commitTypes.stream().distinct()
				.toList().size() == ECommitType.values().length;
	}

	private boolean allowsAnyCommitAttribute() {
		return commitAttribute == null || commitAttribute == ECommitAttribute.IS_ANY_COMMIT;
	}
}
