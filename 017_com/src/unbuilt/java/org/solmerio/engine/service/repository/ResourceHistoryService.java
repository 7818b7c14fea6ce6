/*
 * Serves the change history of one file path up to a resolved commit, following renames and moves
 * back through origin paths. getResourceHistory resolves the commit and reads element history
 * entries for the path from the element history branching layer. It hands them to
 * createRepositoryLogFileEntries, which walks them, switches to the origin path's history whenever
 * an entry records an origin change, and stops at an ADD entry. The collected entries are then
 * reversed, optionally filtered with the repository log filter, and trimmed to the requested
 * count.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.commits.ResourceAndMethodHistoryFilter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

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

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import com.melnevo.service.base.ApiBase;

/**
 * Exposes all {@link RepositoryLogFileHistoryEntry} of a certain resource that is identified by a path. The history is the
 * association between change types (ADD, RENAME, MODIFY and so on) for each file and the commit ID to which the
 * {@link RepositoryLogFileHistoryEntry} object belongs.
 */
@Path("api/projects/{project}/{uniformPath}/resource-history")
public class ResourceHistoryService extends ApiBase {
	/**
	 * Returns repository history (file entries, i.e. the list of change types together with the specific commit ID) for a
	 * specific path (i.e. the specific path of a commit).
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resource history",
			description = "Returns repository log file entries for a " +
					"specific path, i.e. the association between files and repository log entries.", tags = "Project")
	public List<RepositoryLogFileHistoryEntry> getResourceHistory(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@BeanParam RepositoryLogFilter repositoryLogFilter,
			@PathParam("uniformPath") String uniformPath,
			@Parameter(description = "This parameter limits the number of returned entries to the newest ones. If " +
					"all parameters should be returned, either omit the parameter or use 0 instead.")
			@DefaultValue("0")
			@QueryParam("number-of-entries") int numberOfEntries) throws StorageException {

		// The resolved end commit bounds the history lookup and also supplies the branch name for
		// the commit alert index used by the filter.
		CommitDescriptor endCommit = resolve(commit);
		IBranchingLayer elementHistoryBranchingLayer = openBranchingLayerInProject("elementhistory",
				ElementHistoryIndex.class);
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();
		// The filter may come back null, which the check further down treats as no filtering at
		// all.
		ResourceAndMethodHistoryFilter filter = ResourceAndMethodHistoryFilter.createFromFilterParam(repositoryLogFilter,
				projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null), endCommit.getBranchName());

		// Architecture artifact paths carry a prefix that is stripped so the history lookup and
		// the resulting entries use the path without it.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, endCommit, 0,
				openCommitDescriptorIndex(), elementHistoryBranchingLayer);
		// Reversing here and then iterating from the end in createRepositoryLogFileEntries visits
		// entries in the order getEntryHistory returned them. The later reverse turns the
		// collected list around, so entries gathered from origin paths, collected last, end up
		// first.
		Collections.reverse(elementHistoryList);
		List<RepositoryLogFileHistoryEntry> entries = createRepositoryLogFileEntries(elementHistoryBranchingLayer, 0,
				uniformPath, elementHistoryList);
		Collections.reverse(entries);
		if (filter != null) {
			entries = filter.filterLogFileHistoryEntries(entries, openProjectIndex(RepositoryLogIndex.class, null));
		}

		// Zero or negative counts return everything; otherwise the tail is kept. With 10 entries
		// and 3 requested, fromIndex is 7 and indices 7 to 9 are returned; asking for 20 clamps
		// fromIndex to 0. subList returns a view backed by entries.
		if (numberOfEntries < 1) {
			return entries;
		} else {
			int fromIndex = Math.max(0, entries.size() - numberOfEntries);
			return entries.subList(fromIndex, entries.size());
		}
	}

	/**
	 * Collects file entries for the path and continues into the history of each origin path. Each
	 * entry is recorded under the path being walked at that moment, so the entry that records the
	 * origin change still carries the newer path. start is passed to every getEntryHistory call
	 * made for origin paths.
	 */
	private List<RepositoryLogFileHistoryEntry> createRepositoryLogFileEntries(IBranchingLayer elementHistoryBranchingLayer,
			long start, String uniformPath, List<ElementHistoryEntry> elementHistoryList)
			throws AssertionError, StorageException {
		List<RepositoryLogFileHistoryEntry> entries = new ArrayList<>();
		for (int i = elementHistoryList.size() - 1; i >= 0; --i) {
			ElementHistoryEntry elementHistory = elementHistoryList.get(i);
			entries.add(new RepositoryLogFileHistoryEntry(uniformPath, elementHistory));
			// An ADD entry marks where the element's history begins, so nothing older is
			// collected. A null change type throws NullPointerException here.
			if (Objects.requireNonNull(elementHistory.getChangeType()) == EElementHistoryChangeType.ADD) {
				break;
			}
			// Follow the history of the origin path, restarting the loop on its entries
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(elementHistory.getChangeType())) {
				uniformPath = elementHistory.getOriginPath();
				elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, elementHistory.getOriginCommit(), start,
						openCommitDescriptorIndex(), elementHistoryBranchingLayer);
				Collections.reverse(elementHistoryList);
				// Setting i to the size makes the --i step start the new list at its last index,
				// mirroring the first traversal. An empty origin history gives i = 0, the step
				// yields -1, and the loop ends.
				i = elementHistoryList.size();
			}
		}

		return entries;
	}
}
