/*
 * REST endpoints that rebuild the history of one file by reading its element-history entries
 * backwards from a resolved commit. When a move or copy is found, the walk continues along the
 * file's origin path. loadEntries opens the element-history branching layer and the commit
 * descriptor index, fetches the entries, and passes them to createRepositoryLogFileEntries. That
 * method yields one RepositoryLogFileHistoryEntry per change, newest first, and stops at the
 * file's ADD. getResourceHistory turns this into oldest-first order, applies an optional filter
 * and keeps the newest N. The code-review endpoint looks up the log entries for the same commits
 * and resolves them into extended entries.
 */
package com.melnevo.service.repository;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.ExtendedRepositoryLogEntry;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.commits.ResourceAndMethodHistoryFilter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.ResolveToCodePath;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

@Path("api/projects/{project}/{uniformPath}/resource-history")
public class ResourceHistoryService extends ApiBase {

	/**
	 * Returns repository log file entries for a specific path, i.e. the association between files and repository log
	 * entries.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resource history", description = """
			Returns repository log file entries for a specific path, i.e. the association between files and repository \
			log entries.""", tags = "Project")
	public List<RepositoryLogFileHistoryEntry> getResourceHistory(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") @DefaultValue("HEAD") UnresolvedCommitDescriptor commit,
			@BeanParam RepositoryLogFilter repositoryLogFilter,
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath,
			@Parameter(description = "This parameter limits the number of returned entries to the newest ones. " + "If all parameters should be returned, either omit the parameter or use 0 instead.") @DefaultValue("0") @QueryParam("number-of-entries") int numberOfEntries)
			throws StorageException {

		// The filter is built from the bean's query parameters and the unresolved commit's branch
		// name; a null result means no filter criteria apply, and filtering is skipped.
		ResourceAndMethodHistoryFilter filter = ResourceAndMethodHistoryFilter.createFromFilterParam(
				repositoryLogFilter,
				getProjectStorageSystem().openProjectIndex(CommitAlertIndex.class, null),
				commit.getBranchName());
		// Get entries
		List<RepositoryLogFileHistoryEntry> entries = loadEntries(commit, uniformPath);
		// loadEntries yields newest first; reversing puts the newest entries at the tail, which
		// the trimming below relies on.
		Collections.reverse(entries);

		// After filtering, we set the entries variable to the filtered result
		if (filter != null) {
			// Filtering here uses the resolved commit's branch, while the filter above was created
			// with the branch name of the unresolved descriptor.
			entries =
					filter.filterLogFileHistoryEntries(entries, openProjectIndex(RepositoryLogFileIndex.class, null),
							openProjectIndex(RepositoryLogIndex.class, null), resolve(commit).getBranchName());
		}

		// Zero (the default) or any negative count returns the whole filtered list.
		if (numberOfEntries < 1) {
			return entries;
		} else {
			// Keeps the newest entries from the tail. For example, 10 entries with numberOfEntries
			// 3 give fromIndex 7 and return entries 7 to 9, while numberOfEntries 20 clamps to 0
			// and returns all 10.
			int fromIndex = Math.max(0, entries.size() - numberOfEntries);
			// subList returns a view backed by the entries list, not a copy.
			List<RepositoryLogFileHistoryEntry> repositoryLogEntries = entries.subList(fromIndex, entries.size());
			return repositoryLogEntries;
		}

	}

	/** Returns repository log file entries for a specific file, i.e. the association between files and repository log entries. */
	@GET
	@Path("for-review-file")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resource history for a single file for code reviews", description = """
			Returns repository log file entries for a specific file.""", tags = "Project")
	public List<ExtendedRepositoryLogEntry> getResourceHistoryForCodeReviewFile(
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@PathParam("uniformPath") @ResolveToCodePath UniformPath uniformPath)
			throws StorageException {
		List<RepositoryLogFileHistoryEntry> entries = loadEntries(commit, uniformPath);
		// Commits come in the newest-first order of the history entries, one per file change,
		// including changes recorded under an earlier origin path.
		List<CommitDescriptor> commits = entries.stream().map(CommitAssociatedObjectBase::getCommit).toList();
		// Returning early when there is no history avoids opening the log index.
		if (commits.isEmpty()) {
			return Collections.emptyList();
		}
		List<RepositoryLogEntryAggregate> result =
				openProjectIndex(RepositoryLogIndex.class, null).getEntries(commits);
		// The log index may yield null slots for commits it has no entry for; removing them means
		// the resolver only sees existing aggregates.
		result.removeIf(Objects::isNull);
		return LogEntryResolver.of(serviceInfo).resolveRepositoryLogEntryAggregatesAsAggregatedEntries(result, null);
	}

	private List<RepositoryLogFileHistoryEntry> loadEntries(UnresolvedCommitDescriptor commit, UniformPath uniformPath)
			throws StorageException {
		CommitDescriptor endCommit = resolve(commit);
		// The layer name must match the one under which ElementHistoryIndex stores its data, or no
		// history is found.
		IBranchingLayer elementHistoryBranchingLayer =
				openBranchingLayerInProject("elementhistory", ElementHistoryIndex.class);
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		List<ElementHistoryEntry> elementHistoryList =
				HistoryUtils.getEntryHistory(uniformPath.toString(), endCommit, 0, commitDescriptorIndex,
						elementHistoryBranchingLayer);

		// Assumption: The input data is sorted by commit number descending.
		// We have to reverse this in order to address the original path of a moved or added source properly
		// and always have the same source path per entry.
		Collections.reverse(elementHistoryList);

		// The original uniformPath is passed in so that the newest entries are labeled with the
		// path the caller asked for.
		return createRepositoryLogFileEntries(elementHistoryBranchingLayer, uniformPath, elementHistoryList,
				commitDescriptorIndex);
	}

	/**
	 * The list arrives oldest first, so counting i down walks from the newest change to older
	 * ones. Each entry is labeled with the path that was current at that step. The walk ends at
	 * the file's ADD or when the list runs out.
	 */
	private List<RepositoryLogFileHistoryEntry> createRepositoryLogFileEntries(
			IBranchingLayer elementHistoryBranchingLayer, UniformPath uniformPath,
			List<ElementHistoryEntry> elementHistoryList, CommitDescriptorIndex commitDescriptorIndex)
			throws AssertionError, StorageException {
		List<RepositoryLogFileHistoryEntry> entries = new ArrayList<>();
		for (int i = elementHistoryList.size() - 1; i >= 0; i--) {
			ElementHistoryEntry elementHistory = elementHistoryList.get(i);
			entries.add(new RepositoryLogFileHistoryEntry(uniformPath, elementHistory));

			// requireNonNull throws if an entry has no change type instead of letting it fall
			// through the checks.
			if (Objects.requireNonNull(elementHistory.getChangeType()) == EElementHistoryChangeType.ADD) {
				break;
			}

			// Fix uniformPath for older entries.
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(elementHistory.getChangeType())) {
				// After a move or copy, every older entry is labeled with the origin path instead
				// of the requested one.
				uniformPath = UniformPathCompatibilityUtil.convert(elementHistory.getOriginPath());
				// The history is reloaded for the origin path, starting at the origin commit, so
				// the older part of the file's life comes from the entries stored under its old
				// name.
				elementHistoryList = HistoryUtils.getEntryHistory(elementHistory.getOriginPath(),
						elementHistory.getOriginCommit(), 0, commitDescriptorIndex, elementHistoryBranchingLayer);
				Collections.reverse(elementHistoryList);
				// Setting i to the size makes the loop's decrement land on the last index, the
				// newest entry of the origin history; for example, a reloaded list of 3 resumes at
				// index 2.
				i = elementHistoryList.size();
			}
		}
		return entries;
	}
}
