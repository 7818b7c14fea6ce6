/*
 * Builds file system connections from the injected base directory, cache branching layer and
 * server option index, stamping each with the current time in milliseconds. The retriever,
 * persister, synchronizer and content updater steps each hold one of these connectors and call
 * createConnection on demand. Every call therefore yields a separate connection with its own
 * timestamp. The connection turns that timestamp into its revision string.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.RepositoryConnectorBase;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Repository connector for file systems. */
public class FileSystemRepositoryConnector
		extends RepositoryConnectorBase<FileSystemRepositoryConnection> {

	/** The base directory to read. */
	@StepParameter(INPUT_DIRECTORY_PARAMETER)
	private File baseDirectory;

	/**
	 * This is the parameter name under which the base directory field above is supplied.
	 */
	public static final String INPUT_DIRECTORY_PARAMETER = "input-directory";

	/** The cache for the absolute paths, their content and their last modified timestamps for each project. */
	@BranchingLayerAccess.Dynamic(FileSystemCacheIndex.class)
	protected IBranchingLayer fileSystemCacheBranchingLayer;

	/**
	 * The connection only reads the file system access option from this index, so read-only access
	 * suffices.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@Override
	protected FileSystemRepositoryConnection createConnection(IProfilingMonitor profilingMonitor,
			ICancelable cancelable, IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		// This value becomes the revision string and is later parsed back with Long.parseLong, so
		// it must stay a plain number.
		long timestamp = DateTimeUtils.millisNow();
		return new FileSystemRepositoryConnection(getBaseParameters(), baseDirectory, timestamp,
				fileSystemCacheBranchingLayer, serverOptionIndex);
	}

}
