package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.EExecutionPhase;
import com.melnevo.core.utils.ProjectUtils;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for post-revision {@link IAnalysisStep}s that need to be run privileged. They always run with
 * EExecutionPhase.POST_ANALYSIS priviliges.
 */
public abstract non-sealed class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase
		implements IPostRevisionAnalysisTrigger {

	// Returns the current field, which decorateIndexLayer may have replaced with a decorated
	// layer.
	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}

	protected GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		// The storage system is trusted to return an instance of the requested class.
		return openGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	protected ProjectStorageSystem openProjectStorageSystem() throws StorageException {
		return indexLayer.openProjectStorageSystem(getProjectId());
	}

	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass) throws StorageException {
		// A null history access option is passed on to the project storage system, which decides
		// how to treat it.
		return openIndexInProject(indexClass, null);
	}

	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Each call opens the project storage system again for the internal project id of the job.
		return openProjectStorageSystem().<T>openProjectIndex(indexClass, historyAccessOption);
	}

	/** Use this method if you are opening an index with dynamic name. */
	protected <T extends IProjectIndexWithDynamicName> T openNamedIndexInProject(String indexName,
			Class<T> indexClass, HistoryAccessOption historyAccessOption) throws StorageException {
		// The trailing null is passed as the last argument to openIndex.
		return openProjectStorageSystem().openIndex(indexClass, indexName, historyAccessOption, null);
	}

	// Returns the internal id from the job descriptor, not a public id; use getPrimaryPublicId
	// when a public id is needed.
	protected InternalProjectId getProjectId() {
		return jobDescriptor.getInternalProjectId();
	}

	protected PublicProjectId getPrimaryPublicId() throws StorageException {
		// Needs the global storage system to map the internal id to the project's primary public
		// id, so it can throw StorageException.
		return ProjectUtils.resolveToPrimaryPublicId(jobDescriptor.getInternalProjectId(), openGlobalStorageSystem());
	}

	/**
	 * Always runs with POST_ANALYSIS privileges.
	 */
	@Override
	public EExecutionPhase getExecutionPhase() {
		// Overrides the PRIVILEGED default of PrivilegedTriggerBase.
		return EExecutionPhase.POST_ANALYSIS;
	}

	/**
	 * POST_ANALYSIS triggers are not preserved in case of rollbacks.
	 */
	@Override
	public boolean preserveInCaseOfRollback() {
		// Overrides the base default of true, so post-analysis work is dropped on rollback.
		return false;
	}

	/** Post-revision triggers run late, after the analysis steps of their revision (very high index). */
	@Override
	public int getExecutionOrderIndex() {
		return Integer.MAX_VALUE - 2;
	}
}
