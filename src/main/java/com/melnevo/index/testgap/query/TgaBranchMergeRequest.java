/*
 * Builds a test gap request for a merge request whose source is the end commit of the time
 * interval and whose target is its baseline commit. createRequest resolves both commits and
 * computes their merge base. It fails with BranchPointNotFoundException when there is no merge
 * base or no branch point, and the branch point's timestamp is handed to the base request. The
 * data retriever is a lambda that, when fetched, lists the code files the merge request affects as
 * of the end commit and keeps those under the requested path. It then combines their method infos
 * with last-test infos from the chosen partitions.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.DataRetrieverUtils;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A test gap request for the changes of a merge request: the methods of the files changed on the source branch since
 * it branched off the target, assessed relative to the branch point and read at the source commit.
 */
public class TgaBranchMergeRequest extends TgaRequestBase {

	/** The merge base of source and target. */
	private final MergeBaseInfo mergeBase;

	/** The file or directory whose methods are considered. */
	private final UniformPath uniformPath;

	/** Constructor. */
	public TgaBranchMergeRequest(CommitDescriptor sourceCommit, MergeBaseInfo mergeBase, UniformPath uniformPath,
			ITgaCoverageSourceParameter coverageSourceOptions, ETgaAssessmentType assessmentType, IProjectId projectId,
			IndexLayer indexLayer) throws BranchPointNotFoundException {
		// The branch point is resolved before super runs, so a merge base without a branch point
		// makes the constructor fail.
		super(coverageSourceOptions, assessmentType, getBranchPoint(mergeBase).getTimestamp(), sourceCommit,
				projectId, indexLayer);
		this.mergeBase = mergeBase;
		this.uniformPath = uniformPath;
	}

	/**
	 * Creates the request for the merge of the end commit of the time interval (source) into its baseline commit
	 * (target).
	 */
	public static TgaBranchMergeRequest createRequest(ITgaCoverageSourceParameter coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestQueryOptions,
			ETgaAssessmentType assessmentType, IndexLayer indexLayer, IProjectId projectId)
			throws StorageException, BranchPointNotFoundException {
		// Both commits and the merge base are resolved against the same project storage system.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		CommitDescriptor sourceCommit = timeIntervalParameters.resolveEndCommit(projectStorageSystem);
		CommitDescriptor targetCommit = timeIntervalParameters.resolveBaselineCommit(projectStorageSystem);
		MergeBaseInfo mergeBase;
		try {
			// An empty merge base result and a commit resolution failure both become
			// BranchPointNotFoundException, so callers handle a single exception type.
			mergeBase = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
					projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null))
					.orElseThrow(() -> new BranchPointNotFoundException(
							"Could not determine common merge base of " + sourceCommit + " and " + targetCommit));
		} catch (CommitResolutionException e) {
			throw new BranchPointNotFoundException(e.getMessage());
		}
		// Without a requested path, the whole code root is considered.
		return new TgaBranchMergeRequest(sourceCommit, mergeBase,
				tgaRequestQueryOptions.getUniformPath().orElseGet(UniformPath::codeRoot), coverageParameters,
				assessmentType, projectId, indexLayer);
	}

	/**
	 * Returns the branch point of the merge base, or throws BranchPointNotFoundException naming
	 * the merge base when it has none.
	 */
	private static CommitDescriptor getBranchPoint(MergeBaseInfo mergeBase) throws BranchPointNotFoundException {
		return mergeBase.getBranchPoint().orElseThrow(
				() -> new BranchPointNotFoundException("No branch point found for merge base " + mergeBase));
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes indexes, CrossAnnotator crossAnnotator,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// Partitions are read once when the retriever is created, not on each fetch.
		List<String> partitions = getPartitions();
		// The retriever is lazy: no storage is opened and no changed files are computed until
		// fetchData is called.
		return () -> {
			CommitResolvingStorageSystem projectStorageSystem = openProjectStorageSystem();
			List<UniformPath> changedFiles = new ArrayList<>();
			// The repository log is read at the end commit, so the affected files reflect the
			// source side of the merge request.
			for (TokenElementChurnWithOriginInfo churn : MergeRequestUtils.getMergeRequestAffectedCodeFiles(mergeBase,
					projectStorageSystem.openProjectIndex(RepositoryLogIndex.class,
							HistoryAccessOption.readCommit(endCommit)),
					projectStorageSystem)) {
				UniformPath path = UniformPath.parse(churn.getUniformPath());
				// Restricts the affected files to those below the requested uniform path.
				if (path.hasAncestor(uniformPath)) {
					changedFiles.add(path);
				}
			}
			// Method infos are read without cross-annotation info; cross-annotation is applied
			// through crossAnnotator when the data is created.
			List<AssociatedMethodInfo> methodInfos = indexes.getMethodInfoIndex()
					.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(changedFiles);
			// Last-test infos are looked up in the chosen partitions for exactly the locations of
			// these methods.
			return DataRetrieverUtils.createUnassessedTestGapData(methodInfos,
					indexes.getMethodLastTestedIndex().getTestInfos(partitions,
							methodInfos.stream().map(AssociatedMethodInfo::getLocation).toList()),
					crossAnnotator, indexes.getExtendedResourceTypeIndex());
		};
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Shows the branch point, or null when the merge base has none.
		return "Test gap data for the merge request of " + endCommit + " (branch point "
				+ mergeBase.getBranchPoint().orElse(null) + ")";
	}
}
