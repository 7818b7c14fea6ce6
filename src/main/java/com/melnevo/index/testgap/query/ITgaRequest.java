package com.melnevo.index.testgap.query;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.user.User;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Representation of a request for Test gap analysis. */
public interface ITgaRequest {

	/** Returns the type of assessment that is used for this query */
	ETgaAssessmentType getTgaAssessmentType();

	/** Returns the baseline timestamp */
	long getBaselineTimestamp();

	/** Returns the commit descriptor of the data accessed */
	CommitDescriptor getIndexAccessCommit();

	/** Retrieves the partitions associated with the Melnevo data. */
	List<String> getPartitions() throws StorageException;

	/**
	 * Retrieves the set of projects for which cross-annotations should be applied to the coverage.
	 */
	Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException;

	/** Creates a TGA assessor. */
	TgaAssessor createAssessor();

	/**
	 * Fetches and combines all of the required data for TGA for this request without assessment.
	 */
	UnassessedTestGapData fetchUnassessedData(MethodInfoFilter methodFilter) throws StorageException;

	/**
	 * Fetches and combines all of the required data for TGA for this request, including assessment.
	 * Uses the default {@link MethodInfoFilter}.
	 */
	default AssessedTgaData fetchAndAssessData() throws StorageException {
		return fetchAndAssessData(MethodInfoFilter.DEFAULT);
	}

	/**
	 * Fetches and combines all of the required data for TGA for this request, including assessment.
	 * Filters the resulting methods using the provided {@link MethodInfoFilter}.
	 */
	AssessedTgaData fetchAndAssessData(MethodInfoFilter methodFilter) throws StorageException;

	/** Creates an {@link ITgaRequest} from the given parameters. */
	static ITgaRequest createRequest(ITgaCoverageSourceParameter coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestQueryOption, IssueTgaParameters issueTgaParameters,
			ETgaAssessmentType assessmentType, IndexLayer indexLayer, IProjectId projectId, User user)
			throws StorageException, RepositoryException, BranchPointNotFoundException {
		// Order of precedence: a single test path wins over a test query, which wins over an issue
		// id, which wins over merge request or path.
		if (tgaRequestQueryOption.getTestUniformPath() != null) {
			return TgaTestQueryRequest.createSingleTestRequest(coverageParameters,
					timeIntervalParameters.asBaselinedQueryOptions(), tgaRequestQueryOption, assessmentType,
					indexLayer, projectId);
		} else if (tgaRequestQueryOption.getTestQuery() != null) {
			return TgaTestQueryRequest.createRequest(
					coverageParameters, timeIntervalParameters.asBaselinedQueryOptions(), tgaRequestQueryOption,
					assessmentType, indexLayer, projectId, user);
		} else {
			String issueIdFromQuery = tgaRequestQueryOption.getIssueId();
			// The no-issue marker is accepted in either its external or internal id form.
			if (Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getExternalId()) ||
					Objects.equals(issueIdFromQuery, MethodIssueIndex.NO_ISSUE.getInternalId())) {
				return TgaNoIssueRequest.createRequest(
						coverageParameters, timeIntervalParameters.asBaselinedQueryOptions(),
						assessmentType, indexLayer,
						projectId);
			} else if (issueIdFromQuery != null) {
				// Throws NotFoundException when no issue matches the id, so an unknown id fails
				// before any storage system is opened.
				MelnevoIssueId issueId = determineIssueId(issueIdFromQuery, indexLayer, projectId);

				CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
				return TgaIssueRequest.createRequest(
						issueId, coverageParameters, issueTgaParameters, assessmentType,
						TgaRequestUtils.createAndPreloadIssueMappingCache(Collections.singletonList(issueId),
								projectStorageSystem),
						timeIntervalParameters, indexLayer, projectId);
			} else {
				// Only the merge request branch receives the full time interval options; the
				// others get the baselined form.
				if (tgaRequestQueryOption.isMergeRequest()) {
					return TgaBranchMergeRequest.createRequest(coverageParameters, timeIntervalParameters,
							tgaRequestQueryOption, assessmentType, indexLayer, projectId);
				} else {
					return TgaPathRequest.createRequest(coverageParameters,
							timeIntervalParameters.asBaselinedQueryOptions(), tgaRequestQueryOption, assessmentType,
							indexLayer,
							projectId);
				}
			}
		}
	}

	private static MelnevoIssueId determineIssueId(String issueIdFromQuery, IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {
		IssueHistoryIndex historyIndex = indexLayer.openProjectIndex(projectId, IssueHistoryIndex.class, null);
		IssueIndex issueIndex = indexLayer.openProjectIndex(projectId, IssueIndex.class, null);
		Optional<MelnevoIssue> issue = IssueUtils
				.getSingleIssueHistoryForId(historyIndex, issueIndex, issueIdFromQuery, true);
		// The NotFoundException maps to a not-found HTTP response.
		return issue.orElseThrow(() -> new NotFoundException(
				String.format("No issue found for the provided id '%s'", issueIdFromQuery))).getId();
	}
}
