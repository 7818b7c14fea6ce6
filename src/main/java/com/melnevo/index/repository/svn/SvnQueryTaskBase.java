package com.melnevo.index.repository.svn;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.solmerio.lib.commons.collections.Pair;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Base class for queries that spread over a repository tree (crawls, externals lookups). Each visited directory is a
 * task on the {@link SvnRepositoryExecutor}; tasks add the futures of the tasks they fork to {@link #futures}, and
 * {@link #waitForTasks()} waits until no task is left.
 */
public abstract class SvnQueryTaskBase {

	/** The repository to query; tasks run on per-thread sessions for its location. */
	protected final SVNRepository repository;

	/** The revision to query. */
	protected final long revision;

	/** The executor running the tasks. */
	protected final SvnRepositoryExecutor repositoryExecutor;

	/** Futures of all submitted tasks that were not yet waited for. Filled concurrently by running tasks. */
	protected final Queue<Future<? extends Pair<?, SVNException>>> futures = new ConcurrentLinkedQueue<>();

	/** Constructor. */
	protected SvnQueryTaskBase(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor) {
		this.repository = repository;
		this.revision = revision;
		this.repositoryExecutor = repositoryExecutor;
	}

	/**
	 * Waits until all tasks, including those forked while waiting, are done. The first {@link SVNException} thrown by
	 * a task is rethrown here; tasks not started yet are cancelled then.
	 */
	public void waitForTasks() throws SVNException {
		Future<? extends Pair<?, SVNException>> future;
		while ((future = futures.poll()) != null) {
			Pair<?, SVNException> result;
			try {
				result = future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				cancelRemainingTasks();
				throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, "Interrupted while querying "
						+ repository.getLocation().toDecodedString()), e);
			} catch (ExecutionException e) {
				cancelRemainingTasks();
				throw new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e.getCause()), e.getCause());
			}
			if (result.getSecond() != null) {
				cancelRemainingTasks();
				throw result.getSecond();
			}
		}
	}

	/** Cancels all tasks that were not waited for yet. */
	private void cancelRemainingTasks() {
		Future<? extends Pair<?, SVNException>> future;
		while ((future = futures.poll()) != null) {
			future.cancel(false);
		}
	}
}
