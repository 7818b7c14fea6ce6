package org.solmerio.engine.index.run;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for all triggers which are only executed for new revisions (i.e.
 * revisions which have at least one resource version which has not been
 * released into the head). These triggers have the following properties:
 * 
 * <ul>
 * <li>{@link #getExecutionOrderIndex()} returns a very high value, meaning
 * these triggers are executed late.</li>
 * <li>{@link #preserveInCaseOfRollback()} returns false.</li>
 * </ul>
 * 
 */
public abstract class PostRevisionAnalysisTriggerBase
		extends PrivilegedTriggerBase {

	/**
	 * Accessor to index layer.
	 */
	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/**
	 * Returns the global storage system.
	 */
	protected SchemaAwareStorageSystem openGlobalStorageSystem()
			throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	/**
	 * Shortcut for accessing a global index.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IGlobalIndex> T openGlobalIndex(
			Class<T> indexClass) throws StorageException {
		return (T) openGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/**
	 * Returns the project storage system for the current project.
	 */
	protected SchemaAwareStorageSystem openProjectStorageSystem()
			throws StorageException {
		// The project id is the job descriptor's project name, so every open targets the project
		// of the current job.
		return indexLayer.openProjectStorageSystem(getProjectId());
	}

	/**
	 * Shortcut for accessing an index in the current project.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass)
			throws StorageException {
		// Passes no history access option.
		return openIndexInProject(indexClass, null);
	}

	/**
	 * Shortcut for accessing an index in the current project with the given
	 * history access option.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		SchemaAwareStorageSystem projectStorage = openProjectStorageSystem();
		return projectStorage.openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Shortcut for accessing a named index in the current project with the given
	 * history access option.
	 */
	protected <T extends IProjectIndexWithDynamicName> T openNamedIndexInProject(
			String indexName, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		SchemaAwareStorageSystem projectStorage = openProjectStorageSystem();
		// The cast is unchecked because openIndexInternal returns a less specific type. The
		// Optional carries the dynamic index name.
		@SuppressWarnings("unchecked")
		T result = (T) projectStorage.openIndexInternal(indexClass,
				Optional.of(indexName), historyAccessOption);
		return result;
	}

	/**
	 * Return the branching layer for the given storeName and index type
	 */
	protected <T extends IStorageIndex> IBranchingLayer openBranchingLayerInProject(
			String storeName, Class<T> indexClass) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = openProjectStorageSystem();
		return projectStorageSystem.openBranchingLayer(storeName, indexClass);
	}

	/**
	 * Returns the currently processed project id.
	 */
	protected String getProjectId() {
		return jobDescriptor.getProjectName();
	}

	/**
	 * Returns the currently processed project alias. Prefer this over
	 * {@link #getProjectId()} when the result is used for display to a user or
	 * returned to a user.
	 * 
	 * @throws StorageException
	 */
	protected String getProjectAlias() throws StorageException {
		// Resolves against the global storage system, so this can throw where getProjectId cannot.
		return ProjectUtils.resolveToProjectAliasOrId(
				jobDescriptor.getProjectName(), openGlobalStorageSystem());
	}

	/** {@inheritDoc} */
	@Override
	public final int getExecutionOrderIndex() {
		// This is Integer.MAX_VALUE - 2. It is final, so every subclass keeps the late position
		// described in the class comment.
		return 2147483645;
	}

	/** {@inheritDoc} */
	@Override
	public boolean preserveInCaseOfRollback() {
		// Unlike the execution order index, subclasses may override this.
		return false;
	}

}
