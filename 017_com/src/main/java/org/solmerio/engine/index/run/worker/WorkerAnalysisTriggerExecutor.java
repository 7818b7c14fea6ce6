package org.solmerio.engine.index.run.worker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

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
	public WorkerAnalysisTriggerExecutor(ScheduledJob scheduledJob, String triggerDescriptor, File tempDir,
			DeltaIndex deltaIndex, SchemaAwareStorageSystem projectStorageSystem)
			throws IOException, StorageException {

		// Each line of the trigger descriptor is parsed as one property entry.
		super(scheduledJob.getJob().getTriggerName(), scheduledJob.getJob().getProjectName(),
				(ListMap) PropertyUtils.parseProperties(StringUtils.splitLinesAsList(triggerDescriptor)));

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
	protected KeyDelta getDeltaForIndex(String indexName) throws StorageException {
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

	/** {@inheritDoc} */
	@Override
	protected File getTempDir() {
		return tempDir;
	}

	/** {@inheritDoc} */
	@Override
	protected String getProjectName() {
		return scheduledJob.getProjectName();
	}

}
