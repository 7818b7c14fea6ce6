package org.solmerio.engine.service.ide;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.ide.ProjectMapping;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * For all stripped prefixes in all file paths checks if they exist in that path in another project. Which is then
 * added as a suggestion by comparing the prefix suffixes. Used for  project mapping configuration.
 */
@Path("api/projects/{project}/auto-prefix-mappings")
public class AutoPrefixMappingsService extends ApiBase implements IAutoPrefixMappingsServiceApi {

	@Override
	public List<ProjectMapping> calculateProjectMappings(String branchName,
			List<String> filePaths) throws StorageException {
		// Mappings are computed only against the project that this service request was addressed
		// to.
		return calculateProjectMappings(getProjectStorageSystem(), serviceInfo.getPrimaryPublicId(), branchName,
				filePaths);
	}

	/** Calculates the {@link ProjectMapping}s for all given file paths in the given project. */
	public static List<ProjectMapping> calculateProjectMappings(CommitResolvingStorageSystem projectStorageSystem, PublicProjectId projectId, String branchName, List<String> filePaths) throws StorageException {
		List<ProjectMapping> projectMappings = new ArrayList<>();

		// The index is opened once for the branch and reused for every file.
		PathLookupIndex lookupIndex = openPathLookupIndex(projectStorageSystem, branchName);
		for (String file : filePaths) {
			// Files without a lookup match contribute nothing, so the result can be empty and has
			// no entry per file.
			projectMappings.addAll(searchMappingsForProject(lookupIndex, projectId, file));
		}

		return projectMappings;
	}

	/**
	 * Returns for a given path the possible mappings found via the path lookup index, stripping the common suffix from
	 * the given path and each matching candidate path.
	 */
	private static List<ProjectMapping> searchMappingsForProject(PathLookupIndex lookupIndex, PublicProjectId projectId, String file) throws StorageException {
		// An empty Optional means the index found no path sharing a suffix with the file.
		Optional<Pair<String, List<String>>> paths = lookupIndex.lookupPath(file);
		if (!paths.isPresent()) {
			return Collections.emptyList();
		}

		List<ProjectMapping> projectMappings = new ArrayList<>();

		String matchedCommonSuffix = paths.get().getFirst();
		for (String pathCandidate : paths.get().getSecond()) {
			// from depends only on the file and the suffix, so it is the same for every candidate;
			// each candidate yields one mapping.
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			String to = StringUtils.stripSuffix(pathCandidate, matchedCommonSuffix);
			// For file "a/src/X.java", candidate "b/src/X.java" and common suffix "src/X.java",
			// the mapping is from "a/" to "b/".
			ProjectMapping mapping = new ProjectMapping(pathCandidate, projectId, from, to);
			projectMappings.add(mapping);
		}

		return projectMappings;
	}

	/**
	 * Gets the branch name or if that is empty the name of the default branch.
	 *
	 * @param projectStorageSystem to open the indexes.
	 * @param branchName           to be checked, will be the result if not empty.
	 */
	private static String getBranchName(CommitResolvingStorageSystem projectStorageSystem, String branchName) throws StorageException {
		// Both null and the empty string count as empty and fall back to the default branch.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}

		// The commit descriptor index is opened with a null history option here.
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	private static PathLookupIndex openPathLookupIndex(CommitResolvingStorageSystem projectStorageSystem, String branchName) throws StorageException {
		String branchNameOrDefault = getBranchName(projectStorageSystem, branchName);

		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		// If the project has no default branch name either, the index is read unbranched at head.
		if (!StringUtils.isEmpty(branchNameOrDefault)) {
			historyAccessOption = HistoryAccessOption.readHead(branchNameOrDefault);
		}

		return projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccessOption);
	}
}
