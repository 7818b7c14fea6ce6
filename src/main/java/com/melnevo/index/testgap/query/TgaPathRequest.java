/*
 * Builds a test gap request over every method at or below one path, read at an end commit and
 * assessed against a baseline taken from the query options. The two factory methods differ only in
 * where the end commit comes from: the first resolves it from the project storage, the second
 * takes it ready-made. When no path is given, the request covers the code root. The data retriever
 * lists the methods for the path prefix from the method info index, fetches their test information
 * for the request's partitions, and combines both into unassessed data with cross-annotation
 * applied.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.DataRetrieverUtils;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** A test gap request for the methods of all files at or below a path. */
public class TgaPathRequest extends TgaRequestBase {

	/** The file or directory. */
	private final UniformPath uniformPath;

	/** Constructor. */
	public TgaPathRequest(UniformPath uniformPath, long baselineTimestamp, CommitDescriptor endCommit,
			ITgaCoverageSourceParameter coverageSourceOptions, ETgaAssessmentType assessmentType, IProjectId projectId,
			IndexLayer indexLayer) {
		super(coverageSourceOptions, assessmentType, baselineTimestamp, endCommit, projectId, indexLayer);
		this.uniformPath = uniformPath;
	}

	/** Creates a request for the path of the query options (the code root if none is given). */
	public static TgaPathRequest createRequest(ITgaCoverageSourceParameter coverageParameters,
			BaselinedServiceQueryOptions baselinedQueryOptions, TgaRequestQueryOptions tgaRequestQueryOptions,
			ETgaAssessmentType assessmentType, IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// The end commit is resolved against the project's storage here. Callers that already hold
		// a resolved commit can use the overload below and skip this lookup.
		CommitDescriptor endCommit = baselinedQueryOptions
				.resolveEndCommit(indexLayer.openProjectStorageSystem(projectId));
		return createRequest(endCommit, coverageParameters, baselinedQueryOptions, tgaRequestQueryOptions,
				assessmentType, indexLayer, projectId);
	}

	/** Creates a request for the path of the query options (the code root if none is given) at the end commit. */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit,
			ITgaCoverageSourceParameter coverageParameters, BaselinedServiceQueryOptions baselinedQueryOptions,
			TgaRequestQueryOptions tgaRequestQueryOptions, ETgaAssessmentType assessmentType, IndexLayer indexLayer,
			IProjectId projectId) {
		// An absent path falls back to the code root, so a query without a uniform path covers all
		// methods of the project.
		return new TgaPathRequest(tgaRequestQueryOptions.getUniformPath().orElseGet(UniformPath::codeRoot),
				baselinedQueryOptions.getBaselineTimestampOrStartOfHistory(), endCommit, coverageParameters,
				assessmentType, projectId, indexLayer);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes indexes, CrossAnnotator crossAnnotator,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) throws StorageException {
		// Partitions are read and sorted once, when the retriever is created, rather than on every
		// fetch. Any StorageException from opening the index therefore surfaces here.
		List<String> partitions = getPartitions();
		return () -> {
			// The prefix lookup means a directory path yields the methods of all files beneath it,
			// while a file path yields only that file's methods.
			List<AssociatedMethodInfo> methodInfos = indexes.getMethodInfoIndex()
					.getMethodInfosForPathPrefix(uniformPath);
			// Test information is requested only for the locations of the methods just found, in
			// the partitions chosen above.
			return DataRetrieverUtils.createUnassessedTestGapData(methodInfos,
					indexes.getMethodLastTestedIndex().getTestInfos(partitions,
							methodInfos.stream().map(AssociatedMethodInfo::getLocation).toList()),
					crossAnnotator, indexes.getExtendedResourceTypeIndex());
		};
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Identifies the request in toString by its path, for example "Test gap data for path
		// 'src/app'".
		return "Test gap data for path '" + uniformPath + "'";
	}
}
