package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.worker.AnalysisTriggerExecutorBase;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class contains the logic to perform a single delta analysis run.
 */
/* package */class WorkerAnalysisTriggerExecutor extends AnalysisTriggerExecutorBase {

	/**
	 * The scheduled job.
	 */
	private final ScheduledJob scheduledJob;

	/** The temporary directory. */
	private final File tempDir;

	/** The index to read deltas from. */
	private final DeltaIndex deltaIndex;

	/** Creates a new delta analysis run. */
	public WorkerAnalysisTriggerExecutor(ScheduledJob scheduledJob, TriggerDescription triggerDescription, File tempDir,
			DeltaIndex deltaIndex, SchemaAwareStorageSystem projectStorageSystem,
			IParallelTaskExecutor parallelTaskExecutor, ILockProvider lockProvider) throws StorageException {

		super(scheduledJob.getJob().getTriggerName(), scheduledJob.getJob().getInternalProjectId(),
				triggerDescription, parallelTaskExecutor, lockProvider);

		this.scheduledJob = scheduledJob;
		this.tempDir = tempDir;
		this.deltaIndex = deltaIndex;

		// The scheduling commit is replaced by the commit index entry when one exists, which
		// carries parent information.
		setCommit(resolveExecutionCommit(scheduledJob.getSchedulingCommit(), projectStorageSystem));
		addExpectedDeltas(scheduledJob.getRequiredDeltas());
	}

	/**
	 * Override the requested commit with the actual commit in the commit index.
	 */
	private static CommitDescriptor resolveExecutionCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// A job without a scheduling commit runs with a null commit, and the commit index is not
		// opened.
		if (commit == null) {
			return null;
		}

		ParentedCommitDescriptor verifiedCommit = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getCommit(commit);
		if (verifiedCommit != null) {
			return verifiedCommit;
		}

		// A commit the index does not know is used as requested.
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	protected KeyDelta getDeltaForIndex(String indexName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		// An index with no input deltas yields KeyDelta.EMPTY without reading the delta index.
		List<Long> deltaIds = scheduledJob.getInputDeltaIdsForStore(indexName);

		if (deltaIds.isEmpty()) {
			return KeyDelta.EMPTY;
		}

		List<KeyDelta> storedDeltas = deltaIndex.getDeltasForIds(deltaIds);
		// Deltas are matched to IDs by position. Any missing delta aborts with an AssertionError
		// that names the index, the ID and the current time.
		for (int i = 0; i < storedDeltas.size(); i++) {
			if (storedDeltas.get(i) == null) {
				throw new AssertionError("The delta for " + indexName + " with ID " + deltaIds.get(i)
						+ " was not found in the store! (" + System.currentTimeMillis() + ")");
			}
		}

		// A single delta is returned as is; merging happens only for two or more.
		if (storedDeltas.size() == 1) {
			return storedDeltas.get(0);
		}

		return KeyDelta.mergeDeltas(storedDeltas);
	}

	/** Returns the recording stores of the written stores whose deltas are required. */
	/* package */ PairList<String, RecordingStore> getRecordingStores() {
		return recordingStores;
	}

	/** {@inheritDoc} */
	@Override
	protected Path getTempDir() {
		return tempDir.toPath();
	}

	/** {@inheritDoc} */
	@Override
	protected InternalProjectId getProjectId() {
		return scheduledJob.getJob().getInternalProjectId();
	}

	/**
	 * Virtual stores (indexes with the storage option {@code VIRTUAL}) hold data only between the jobs of one
	 * revision; the worker keeps no such data, so they cannot be opened.
	 */
	@Override
	protected IStore openVirtualStore(String name, boolean readOnly) throws StorageException {
		throw new StorageException("The worker keeps no data of virtual stores, cannot open store " + name);
	}

}
