package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleIssueDataRetriever;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A test gap request for the methods changed in the context of an issue. The baseline lies just before the first
 * commit of the issue, the last change of each method is its last change within the issue, and the data is read at
 * the head (or the given end) of the issue's branch.
 */
public class TgaIssueRequest extends TgaRequestBase {

	/** The issue. */
	private final MelnevoIssueId issueId;

	/** Constructor. */
	public TgaIssueRequest(MelnevoIssueId issueId, long baselineTimestamp, CommitDescriptor endCommit,
			ITgaCoverageSourceParameter coverageSourceOptions, ETgaAssessmentType assessmentType, IProjectId projectId,
			IndexLayer indexLayer) {
		super(coverageSourceOptions, assessmentType, baselineTimestamp, endCommit, projectId, indexLayer);
		this.issueId = issueId;
	}

	/** Creates a request evaluated at the head of the issue's branch. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, ITgaCoverageSourceParameter coverageParameters,
			IssueTgaParameters issueTgaParameters, ETgaAssessmentType assessmentType,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache, IndexLayer indexLayer, IProjectId projectId)
			throws StorageException {
		return createRequest(issueId, coverageParameters, issueTgaParameters, assessmentType, Long.MAX_VALUE,
				projectId, indexLayer, mappingIndexCache);
	}

	/**
	 * Creates a request evaluated at the end of the time interval on the issue's branch; without explicitly given
	 * branch, the branch of the interval's end commit is used.
	 */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, ITgaCoverageSourceParameter coverageParameters,
			IssueTgaParameters issueTgaParameters, ETgaAssessmentType assessmentType,
			RepositoryCommitIssueMappingIndexCache mappingIndexCache,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, IndexLayer indexLayer, IProjectId projectId)
			throws StorageException {
		issueTgaParameters.patchBranchName(timeIntervalParameters);
		// The head of a branch has the timestamp Long.MAX_VALUE, which denotes the latest commit.
		long endTimestamp = Long.MAX_VALUE;
		if (timeIntervalParameters.getEndCommit() != null) {
			endTimestamp = timeIntervalParameters.getEndCommit().getTimestamp();
		}
		return createRequest(issueId, coverageParameters, issueTgaParameters, assessmentType, endTimestamp,
				projectId, indexLayer, mappingIndexCache);
	}

	/** Creates a request evaluated at the given timestamp on the issue's branch. */
	public static TgaIssueRequest createRequest(MelnevoIssueId issueId, ITgaCoverageSourceParameter coverageParameters,
			IssueTgaParameters issueTgaParameters, ETgaAssessmentType assessmentType, long endTimestamp,
			IProjectId projectId, IndexLayer indexLayer, RepositoryCommitIssueMappingIndexCache mappingIndexCache)
			throws StorageException {
		FirstLastCommit firstLastCommit = mappingIndexCache.getValue(issueId.getInternalId());
		String branch = determineIssueBranch(issueTgaParameters, firstLastCommit,
				indexLayer.openProjectStorageSystem(projectId));
		// Without known commits every change counts; otherwise the baseline lies just before the first commit.
		long baselineTimestamp = 0;
		if (firstLastCommit != null) {
			baselineTimestamp = firstLastCommit.firstCommit.getTimestamp() - 1;
		}
		return new TgaIssueRequest(issueId, baselineTimestamp, new CommitDescriptor(branch, endTimestamp),
				coverageParameters, assessmentType, projectId, indexLayer);
	}

	/**
	 * Determines the branch of an issue: the explicitly given branch, else the branch of the issue's last commit,
	 * else the default branch of the project.
	 */
	public static String determineIssueBranch(IssueTgaParameters issueTgaParameters,
			@Nullable FirstLastCommit firstLastCommit, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		String branchName = issueTgaParameters.getBranchName();
		if (issueTgaParameters.isBranchExplicitlySpecified() && branchName != null) {
			return branchName;
		}
		if (firstLastCommit != null) {
			return firstLastCommit.lastCommit.getBranchName();
		}
		return projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes indexes, CrossAnnotator crossAnnotator,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		List<String> partitions = getPartitions();
		return () -> {
			UnassessedTestGapData data = new SingleIssueDataRetriever(issueId.getInternalId(), partitions, indexes,
					crossAnnotator).fetchData();
			UnassessedTestGapData result = new UnassessedTestGapData();
			data.getMethods().forEach(method -> result.addMethod(method.withLastChangedInIssueId(issueId)));
			return result;
		};
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for issue '" + issueId + "'";
	}
}
