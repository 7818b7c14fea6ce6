package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Used to retrieve {@link TrackedFinding TrackedFindings} for a set of paths. Paths may either be a singular file
 * {@link UniformPath}, or a list of paths.
 * <p>
 * The main purpose of the abstraction is to be able to lookup {@link TrackedFinding TrackedFindings} for non-code
 * resources.
 * <p>
 * {@link TrackedFinding TrackedFindings} retrieved should be combined into one list or Map;
 * {@link org.solmerio.engine.commons.findings.FindingGroup FindingGroups} are <b>not</b> considered by implementations.
 */
public interface IFindingsRetriever {

	static IFindingsRetriever getFindingsRetriever(boolean isOnlySpecItemFindings, boolean isOnlyNonCodePath,
												   FindingsCalculationInfo calculationInfo) throws StorageException {
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		// Spec item findings take precedence over the non-code path choice; the feature toggle is
		// only consulted when spec item findings are not requested.
		if (isOnlySpecItemFindings) {
			return SpecItemFindingsRetriever.create(calculationInfo.projectId(),
					calculationInfo.indexLayer(),
					projectStorageSystem
			);
		} else if (EFeatureToggle.ENABLE_BINARY_SIZE_ELEMENT_FINDINGS_FILTERING.isEnabled() && isOnlyNonCodePath) {
			return NonCodeBinarySizeElementFindingsRetriever.create(
					projectStorageSystem
			);
		}
		return new CodeFindingsRetriever(
				projectStorageSystem
		);
	}

	/** Retrieves {@link TrackedFinding}s for singular path at given commit. */
	List<TrackedFinding> getFindings(@NonNull UniformPath uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException;

	/**
	 * Retrieves {@link TrackedFinding}s for multiple files specified by path at given commit. The result list will have
	 * the same structure as the {@code paths} list. If there were no findings found at a given index, the respective
	 * element will be {@code null}.
	 */
	List<@Nullable TrackedFinding> getFindings(List<String> paths, @NonNull CommitDescriptor commit)
			throws StorageException;

	/** see {@link #getFindings(UniformPath, CommitDescriptor)} */
	default Map<String, TrackedFinding> getFindingsById(@NonNull UniformPath uniformPath,
														@NonNull CommitDescriptor commit)
			throws StorageException {
		List<TrackedFinding> findings = getFindings(uniformPath, commit);

		// Collectors.toMap throws IllegalStateException if two findings share an id.
		return findings.stream().collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));
	}

	default Set<String> getFindingIds(@NonNull UniformPath uniformPath, @NonNull CommitDescriptor commit)
			throws StorageException {
		List<TrackedFinding> findings = getFindings(uniformPath, commit);
		// Duplicate ids collapse into one entry of the set.
		return CollectionUtils.mapToSet(findings, TrackedFinding::getId);
	}

	/**
	 * Returns a list of the the provided trackedFindings that are entirely within changed code relative to the
	 * provided commit/previousRevision. Only findings with elements in both provided commit/revision and previous
	 * revision can be in changed code. If a finding does not belong two changed code, an empty list is returned.
	 */
	<T extends TrackedFinding> List<T> getFindingsInChangedCode(long commitId,
																@NonNull CommitDescriptor commit, List<T> findings)
			throws StorageException;

	/** updates the retriever with the death commits in the tracked findings */
	void updateDeathCommits(List<? extends TrackedFinding> findings, @NonNull String revision) throws StorageException;

	/**
	 * Retrieves the blacklisted findings for a given list of {@link TrackedFinding TrackedFindings} at a given commit.
	 * The result Map contains the id of the tracked finding, mapped from its respective {@link FindingBlacklistInfo}.
	 * Findings that are not blacklisted at this commit will not be included in the result map, so only if there is a
	 * value in the result map for an id, the finding was blacklisted at the given commit.
	 */
	Map<String, FindingBlacklistInfo> getFlaggedFindings(Collection<TrackedFinding> findings,
														 @NonNull CommitDescriptor commit)
			throws StorageException;
}
