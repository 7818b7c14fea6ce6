package com.melnevo.service.resource;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.configuration.TestCoverageConfiguration;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.query.LineCoverageSourceQueryParameters;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Superclass for coverage services. */
public abstract class CoverageServiceBase extends ApiBase {

	/**
	 * Checks whether the given uniform path can be associated with coverage.
	 */
	protected static boolean canHaveCoverage(UniformPath uniformPath) {
		// Only code files can have associated test coverage and test gaps.
		return uniformPath instanceof CodeUniformPath;
	}



	/**
	 * Checks whether the given uniform path should be excluded as test code. Returns
	 * true if the path is marked as test code and the corresponding code scope is
	 * configured to exclude test code.
	 */
	protected static boolean isExcludedAsTestCode(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption, UniformPath uniformPath) throws StorageException {
		// The path string is both the lookup key and the key read back, so the two must stay
		// identical.
		String path = uniformPath.toString();
		TokenElementLineInfoIndex tokenElementLineInfoIndex =
				projectStorageSystem.openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption);
		Map<String, Boolean> multiLookup =
				tokenElementLineInfoIndex.getTestCodeByPaths(List.of(path));
		// A path absent from the index gives null here and counts as not test code.
		Boolean testCode = multiLookup.get(path);
		// Scope lookup and configuration check are skipped for non-test files, so they only cost
		// anything for test code.
		if (!Boolean.TRUE.equals(testCode)) {
			return false;
		}

		CodeScopesMappingIndex codeTypeByPathIndex =
				projectStorageSystem.openProjectIndex(CodeScopesMappingIndex.class, historyAccessOption);
		// Paths without an explicit code scope fall back to the default scope and its
		// configuration.
		CodeScopeName codeScopeName =
				codeTypeByPathIndex.getCodeScope(uniformPath).orElse(CodeScopeName.DEFAULT);
		return TestCoverageConfiguration.isTestCodeExcluded(projectStorageSystem, codeScopeName);
	}

	/**
	 * Determines all coverage partitions that are relevant for the given query.
	 */
	protected List<String> getRelevantCoveragePartitions(MergeRequestIdentifier mergeRequestId,
			UnresolvedCommitDescriptor commit, LineCoverageSourceQueryParameters coverageSourceParameters)
			throws StorageException, CommitResolutionException {

		// Partitions are listed as of the requested commit, so partitions created later are not
		// offered.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		LineCoverageIndex lineCoverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// Determine partitions available for the given commit
		List<String> allPartitions = lineCoverageIndex.getPartitions();

		// Without a merge request every partition of the commit is a candidate for filtering.
		if (mergeRequestId != null) {
			// For merge requests, we only take test coverage into account that was
			// uploaded/updated during the merge request
			List<String> relevantPartitions =
					getUpdatedTestCoveragePartitions(mergeRequestId, allPartitions, historyAccessOption);
			// The caller's partition selection is applied only after narrowing to partitions
			// updated within the merge request.
			return coverageSourceParameters.getPartitions(relevantPartitions);
		} else {
			return coverageSourceParameters.getPartitions(allPartitions);
		}
	}

	/** Determines the test coverage partitions that were updated/uploaded during the given merge request. */
	private List<String> getUpdatedTestCoveragePartitions(MergeRequestIdentifier mergeRequestId,
			List<String> allTestCoveragePartitions, HistoryAccessOption sourceAccessOption)
			throws StorageException, CommitResolutionException {
		// The merge request, commit and repository log indexes are opened without a history
		// option, so they are read independently of the queried commit.
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);

		// An unknown merge request id surfaces to the client as a 404 rather than an empty result.
		MergeRequest mergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestId).orElseThrow(() -> new NotFoundException(
				"Merge request " + mergeRequestId + " not found"));

		// Both ends use the newest commit on each branch, not the commit passed to the query.
		CommitDescriptor sourceCommit = CommitDescriptor.latestOnBranch(mergeRequest.getSourceBranch());
		CommitDescriptor targetCommit = CommitDescriptor.latestOnBranch(mergeRequest.getTargetBranch());

		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);

		// Without a common ancestor no merge request range exists, so this is reported as a client
		// error (400).
		MergeBaseInfo mergeBaseInfo =
				MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitDescriptorIndex).orElseThrow(() -> new BadRequestException(
						"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit + ". Maybe the analyzed history is too short?"));

		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		List<CommitDescriptor> relevantCommits =
				MergeRequestUtils.determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBaseInfo);

		// Upload timestamps are read at the source commit's history option so they match the
		// partitions listed for it.
		ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex =
				openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, sourceAccessOption);
		return MergeRequestUtils.getUpdatedTestCoveragePartitions(externalResultsPartitionLastUpdateIndex, relevantCommits,
				allTestCoveragePartitions);
	}

	/**
	 * Loads the relevant coverage and merges it line-accurately into one [LineCoverageInfo],
	 * respecting the limitations of method-accurate coverage.
	 *
	 * @param includeMethodAccurateCoverage
	 *        if false, excludes method-accurate coverage from the result.
	 */
	protected LineCoverageInfo loadAndMergeCoverageData(UniformPath uniformPath,
			List<String> partitions, HistoryAccessOption historyAccessOption, boolean includeMethodAccurateCoverage)
			throws StorageException {

		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		// Get line coverage for querying file from all partitions
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);

		// If there is no coverage, return null
		boolean hasNoCoverage = CollectionUtils.allMatch(coverageInfos, Objects::isNull);
		// Null, not an empty info, signals that no partition holds coverage for the file; an empty
		// partition list also ends here.
		if (hasNoCoverage) {
			return null;
		}

		// Create empty coverage info to be filled by merging
		LineCoverageInfo result = new LineCoverageInfo(false);
		for (LineCoverageInfo coverageInfo : coverageInfos) {

			if (coverageInfo == null) {
				// Partitions without data for this file give null entries, which are skipped.
				continue;
			}

			if (shouldBeIncluded(coverageInfo, includeMethodAccurateCoverage)) {
				// Add the coverage, mark the whole file as [methodAccurate], if any of the
				// [coverageInfos] are method-accurate

				result.addAll(coverageInfo);
				// Once one included partition is method-accurate, the whole merged result stays
				// method-accurate.
				result.setMethodAccurate(result.isMethodAccurate() || coverageInfo.isMethodAccurate());
			}
		}

		return result;
	}

	/**
	 * Line-accurate coverage is always included; method-accurate coverage only when the flag is
	 * set.
	 */
	private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
		// only include coverage if it's not method-accurate or the flag is set.
		return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
	}

}
