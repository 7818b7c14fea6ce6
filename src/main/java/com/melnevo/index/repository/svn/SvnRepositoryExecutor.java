package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Runs SVN queries in parallel. An {@link SVNRepository} session must not be used by several threads at once, so each
 * worker thread opens its own session per repository location (with the authentication manager of the submitted
 * repository) and reuses it for all later tasks on that location.
 * <p>
 * Tasks never fail their future with an {@link SVNException}: the result is a pair of the task's value and the
 * exception it threw (one of them is {@code null}), so that the caller can rethrow the exception on its own thread.
 * Tasks may submit further tasks.
 */
public class SvnRepositoryExecutor implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of worker threads, i.e. the number of parallel sessions per repository location. */
	private static final int THREAD_COUNT = 8;

	/** Counter to give worker threads unique names. */
	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

	/** A query running on an SVN repository session. */
	@FunctionalInterface
	public interface ISvnRepositoryTask<T> {

		/** Runs the query on the given session. */
		T run(SVNRepository repository) throws SVNException;
	}

	/** The worker threads; created lazily, as many views never run parallel queries. */
	private @Nullable ExecutorService executor;

	/** The sessions opened by the worker threads, keyed by thread and location. */
	private final Map<SessionKey, SVNRepository> sessions = new ConcurrentHashMap<>();

	/**
	 * Submits the given task, which runs on a session for the location of the given repository.
	 *
	 * @return a future with the task's result (first) or the {@link SVNException} it threw (second)
	 */
	public synchronized <T> Future<Pair<T, SVNException>> submit(ISvnRepositoryTask<T> task,
			SVNRepository repository) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(THREAD_COUNT, createThreadFactory());
		}
		return executor.submit(() -> {
			try {
				return new Pair<T, SVNException>(task.run(getSession(repository)), null);
			} catch (SVNException e) {
				return new Pair<T, SVNException>(null, e);
			}
		});
	}

	/** Returns the session of the current thread for the location of the given repository. */
	private SVNRepository getSession(SVNRepository repository) throws SVNException {
		SessionKey key = new SessionKey(Thread.currentThread().threadId(), repository.getLocation().toString());
		SVNRepository session = sessions.get(key);
		if (session == null) {
			session = SVNRepositoryFactory.create(repository.getLocation());
			// Sharing the authentication manager also keeps the repository root cache in SVNUtils effective, as
			// it is keyed by the manager's identity.
			session.setAuthenticationManager(repository.getAuthenticationManager());
			sessions.put(key, session);
		}
		return session;
	}

	private static ThreadFactory createThreadFactory() {
		return runnable -> {
			Thread thread = new Thread(runnable, "svn-query-" + THREAD_COUNTER.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

	/** Stops the worker threads and closes their sessions. Running tasks are interrupted and awaited. */
	@Override
	public void close() {
		ExecutorService stopped;
		synchronized (this) {
			stopped = executor;
			if (stopped != null) {
				stopped.shutdownNow();
			}
		}
		if (stopped != null) {
			// Waits outside the lock, as running tasks may call submit; afterwards no task uses or opens a session.
			stopped.close();
			synchronized (this) {
				if (executor == stopped) {
					executor = null;
				}
			}
		}
		List<SVNRepository> openSessions = new ArrayList<>(sessions.values());
		sessions.clear();
		for (SVNRepository session : openSessions) {
			try {
				session.closeSession();
			} catch (RuntimeException e) {
				LOGGER.debug("Failed to close SVN session to " + session.getLocation(), e);
			}
		}
	}

	/** Identifies a session by its worker thread and repository location. */
	private record SessionKey(long threadId, String location) {
	}
}
