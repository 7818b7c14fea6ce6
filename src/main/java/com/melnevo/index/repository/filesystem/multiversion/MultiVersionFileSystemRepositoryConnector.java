package com.melnevo.index.repository.filesystem.multiversion;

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

/**
 * A repository connector that reads files from an existing file system
 * repository, where each revision is represented by a directory. The set of
 * revisions is determined once when the connection is created.
 **/
public class MultiVersionFileSystemRepositoryConnector
		extends RepositoryConnectorBase<MultiVersionFileSystemRepositoryConnection> {

	/** The base directory of the filesystem repository. */
	@StepParameter("input-directory")
	private File baseDirectory;

	/**
	 * Read-only access to the server option index, passed on to the connection for file access
	 * checks.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;


	@Override
	protected MultiVersionFileSystemRepositoryConnection createConnection(IProfilingMonitor monitor,
			ICancelable cancelable, IParallelTaskExecutor taskExecutor) throws RepositoryException {
		// The connection, and with it the revision list, is created anew for every call, so new
		// directories only appear after a new connection.
		return new MultiVersionFileSystemRepositoryConnection(getBaseParameters(), baseDirectory, serverOptionIndex);
	}
}
