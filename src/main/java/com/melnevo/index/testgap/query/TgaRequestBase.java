/*
 * Holds the settings shared by all test gap requests (coverage sources, assessment type, baseline
 * timestamp, end commit, project and index layer) and runs the common fetch pipeline.
 * fetchUnassessedData opens the project's indexes at the end commit and lets the subclass's
 * retriever produce the raw method data. It then keeps only the methods the filter accepts, given
 * whether test gap analysis is enabled for each method's path. fetchAndAssessData passes that
 * filtered data to a TgaAssessor built from the assessment type and baseline. Subclasses supply
 * only the retriever and the prefix used by toString, and each call reopens the project storage
 * system.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapEnablementChecker;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UnassessedTestGapData;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of test gap requests: reads the data of the request at its end commit from the project's indexes,
 * keeps the methods the {@link MethodInfoFilter} accepts and assesses them relative to the baseline.
 */
public abstract class TgaRequestBase implements ITgaRequest {

	/** The coverage sources considered. */
	protected final ITgaCoverageSourceParameter coverageSourceOptions;

	/** The assessment type. */
	protected final ETgaAssessmentType assessmentType;

	/** The baseline timestamp. */
	protected final long baselineTimestamp;

	/** The commit at which the data is read. */
	protected final CommitDescriptor endCommit;

	/** The project. */
	protected final IProjectId projectId;

	/** The index layer. */
	protected final IndexLayer indexLayer;

	/** Constructor. */
	protected TgaRequestBase(ITgaCoverageSourceParameter coverageSourceOptions, ETgaAssessmentType assessmentType,
			long baselineTimestamp, CommitDescriptor endCommit, IProjectId projectId, IndexLayer indexLayer) {
		this.coverageSourceOptions = coverageSourceOptions;
		this.assessmentType = assessmentType;
		this.baselineTimestamp = baselineTimestamp;
		this.endCommit = endCommit;
		this.projectId = projectId;
		this.indexLayer = indexLayer;
	}

	@Override
	public ETgaAssessmentType getTgaAssessmentType() {
		return assessmentType;
	}

	@Override
	public long getBaselineTimestamp() {
		return baselineTimestamp;
	}

	@Override
	public CommitDescriptor getIndexAccessCommit() {
		return endCommit;
	}

	@Override
	public List<String> getPartitions() throws StorageException {
		// The index is read at the end commit, so the partitions offered are those known at that
		// commit. The coverage options then pick from these, either all of them or the requested
		// ones.
		MethodLastTestedIndex methodLastTestedIndex = openProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, getHistoryAccessOption());
		// Sorting gives callers and subclasses a stable partition order regardless of how the
		// index or the options list them.
		return CollectionUtils.sort(coverageSourceOptions.getPartitions(methodLastTestedIndex.getPartitions()));
	}

	@Override
	public Set<PublicProjectId> getCrossAnnotationProjects() throws StorageException {
		// The projects come straight from the coverage options. This method is the single source
		// used when building the cross annotator.
		return coverageSourceOptions.getCrossAnnotationProjectIds();
	}

	@Override
	public TgaAssessor createAssessor() {
		// A fresh assessor is built on each call. It judges methods relative to the baseline using
		// the request's assessment type.
		return new TgaAssessor(assessmentType, baselineTimestamp);
	}

	@Override
	public UnassessedTestGapData fetchUnassessedData(MethodInfoFilter methodFilter) throws StorageException {
		// The storage system is opened once here and shared by the index bundle and the enablement
		// lookup, so both read the same project.
		CommitResolvingStorageSystem projectStorageSystem = openProjectStorageSystem();
		TgaDataRetrieverIndexes indexes = new TgaDataRetrieverIndexes(projectStorageSystem, getHistoryAccessOption());
		// Enablement comes from the project's trigger configuration. It falls back to enabled when
		// nothing is configured.
		CodeScopeAware<Boolean> tgaEnablement = TgaRequestUtils.getTgaEnablementPerCodeScope(projectStorageSystem,
				indexLayer.openGlobalStorageSystem());
		// The cross annotator is built anew for every fetch from the cross-annotation projects at
		// the end commit, then handed to the subclass's retriever.
		UnassessedTestGapData data = createDataRetriever(indexes, createCrossAnnotator(), tgaEnablement).fetchData();

		// Distinct paths are collected so the enablement checker is set up once per file rather
		// than once per method.
		List<UniformPath> paths = CollectionUtils.mapDistinct(data.getMethods(),
				method -> method.getLocation().getUniformPath());
		TestGapEnablementChecker enablementChecker = new TestGapEnablementChecker(paths,
				indexes.getCodeScopesMappingIndex(), tgaEnablement);
		UnassessedTestGapData filteredData = new UnassessedTestGapData();
		for (UnassessedMethodData method : data.getMethods()) {
			// The filter sees each method together with the enabled flag for its file. Rejected
			// methods are dropped, and accepted ones keep the order the retriever returned them
			// in.
			if (methodFilter.accepts(method, enablementChecker.isTgaEnabled(method.getLocation().getUniformPath()))) {
				filteredData.addMethod(method);
			}
		}
		return filteredData;
	}

	@Override
	public AssessedTgaData fetchAndAssessData(MethodInfoFilter methodFilter) throws StorageException {
		// Assessment runs only on the filtered data, so methods the filter rejects never reach the
		// assessor.
		return createAssessor().assess(fetchUnassessedData(methodFilter));
	}

	/** Creates the cross annotator of the request's cross-annotation projects. */
	protected CrossAnnotator createCrossAnnotator() throws StorageException {
		// The annotator reads the other projects at the same end commit as this request.
		return CrossAnnotator.create(getCrossAnnotationProjects(), indexLayer, endCommit);
	}

	/** Returns the storage system of the project. */
	protected CommitResolvingStorageSystem openProjectStorageSystem() throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId);
	}

	/** Returns the option to read the indexes at the end commit. */
	protected HistoryAccessOption getHistoryAccessOption() {
		// Every index opened through this option is read at the end commit, which ties all data of
		// one request to a single point in history.
		return HistoryAccessOption.readCommit(endCommit);
	}

	/** Creates the retriever of the data of the request. */
	protected abstract ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator, CodeScopeAware<Boolean> tgaEnablementPerCodeScope)
			throws StorageException;

	/** Returns a description of what the request is about, used by {@link #toString()}. */
	protected abstract String getTgaRequestPrefix();

	@Override
	public String toString() {
		// Produces text such as "Test gap data for path 'src' at <endCommit> with baseline 0
		// (TEST_GAP). " followed by the coverage options.
		return getTgaRequestPrefix() + " at " + endCommit + " with baseline " + baselineTimestamp + " ("
				+ assessmentType + "). " + coverageSourceOptions;
	}
}
