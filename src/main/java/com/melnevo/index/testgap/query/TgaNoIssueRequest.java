package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleIssueDataRetriever;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A test gap request for the methods changed in commits that are linked to no issue; the last change of each method
 * is its last change in such a commit.
 */
public class TgaNoIssueRequest extends TgaRequestBase {

	/** Constructor. */
	public TgaNoIssueRequest(long baselineTimestamp, CommitDescriptor endCommit,
			ITgaCoverageSourceParameter coverageSourceOptions, ETgaAssessmentType assessmentType, IProjectId projectId,
			IndexLayer indexLayer) {
		super(coverageSourceOptions, assessmentType, baselineTimestamp, endCommit, projectId, indexLayer);
	}

	/** Creates the request for the end commit and baseline of the query options. */
	public static TgaNoIssueRequest createRequest(ITgaCoverageSourceParameter coverageParameters,
			BaselinedServiceQueryOptions baselinedQueryOptions, ETgaAssessmentType assessmentType,
			IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		CommitDescriptor endCommit = baselinedQueryOptions
				.resolveEndCommit(indexLayer.openProjectStorageSystem(projectId));
		return new TgaNoIssueRequest(baselinedQueryOptions.getBaselineTimestampOrStartOfHistory(), endCommit,
				coverageParameters, assessmentType, projectId, indexLayer);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes indexes, CrossAnnotator crossAnnotator,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		return new SingleIssueDataRetriever(MethodIssueIndex.NO_ISSUE.getInternalId(), getPartitions(), indexes,
				crossAnnotator);
	}

	@Override
	protected String getTgaRequestPrefix() {
		return "Test gap data for changes without issue";
	}
}
