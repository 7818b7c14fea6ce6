package org.solmerio.engine.index.run;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * 
 * This class is e.g. used for embedded workers.
 * 
 * Subclasses implement the startDemons method.
 * 
 */
public abstract class IndexRunnableBase {

	private static final Logger LOGGER = LogManager.getLogger();

	protected IndexLayer indexLayer;

	protected WorkerIndex workerIndex;

	protected ProjectIndex projectIndex;

	protected ILockProvider lockProvider;

	/** Starts this class with an embedded ILockProvider */
	public void runEmbedded(IndexLayer indexLayer, ILockProvider lockProvider)
			throws StorageException {
		// The lock provider and the indexes must be set before startDemons runs, because
		// subclasses start their threads there and use these fields. If opening the global indexes
		// throws a StorageException, no demon is started.
		this.lockProvider = lockProvider;
		setRootStorageSystem(indexLayer);
		startDemons();
		LOGGER.info("Successfully started " + this.getClass().getSimpleName());
	}

	/** Set the SchemaAwareStorageSystem. */
	private void setRootStorageSystem(IndexLayer indexLayer)
			throws StorageException {
		this.indexLayer = indexLayer;
		SchemaAwareStorageSystem globalPartition = this.indexLayer
				.openGlobalStorageSystem();
		workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class, null);
		projectIndex = globalPartition.openGlobalIndex(ProjectIndex.class,
				null);
	}

	/**
	 * Starts the committer threads and associated executors and the work
	 * distributor
	 */
	protected abstract void startDemons();

}
