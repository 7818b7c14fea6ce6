package com.melnevo.index.repository.git;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.waiting.IWaitCondition;
import org.solmerio.lib.commons.waiting.WaitUtil;
import org.eclipse.jgit.lib.Repository;

/**
 * Thread-safe (using an in-memory lock) write locking for git repos, which additionally waits for git's index.lock
 * file to be removed and blocks Melnevo shutdowns while the lock is held.
 */
public class GitWriteLockManager {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String INDEX_LOCK_FILE_NAME = "index.lock";

	/** How long to wait for the git index.lock */
	private static final Duration MAX_LOCK_FILE_WAIT_TIME = Duration.ofMinutes(15);

	/**
	 * Map from git metadata directory to its {@link GitDirectoryLock}. Locks are never removed again.
	 */
	private static final Map<Path, GitDirectoryLock> EXISTING_LOCKS =
			Collections.synchronizedMap(new HashMap<>());

	/**
	 * Acquires a write lock for the git directory of the given repository.
	 */
	public static GitDirectoryLock lockGitRepositoryForWriting(Repository repository) throws RepositoryException {
		Path jgitDirectory = repository.getDirectory().toPath();
		return lockGitDirectoryForWriting(jgitDirectory);
	}

	/**
	 * Acquires a write lock for the given git directory and waits for a present index.lock file to be removed.
	 */
	public static GitDirectoryLock lockGitDirectoryForWriting(Path gitMetadataDirectory) throws RepositoryException {
		// One lock object per metadata directory path, so every caller for the same directory
		// shares the same in-memory lock; entries are kept for the life of the process.
		GitDirectoryLock lock = EXISTING_LOCKS.computeIfAbsent(gitMetadataDirectory, x -> new GitDirectoryLock());
		// Taken before waiting on index.lock, so only one thread in this process waits for and
		// possibly deletes the file at a time.
		lock.lock();

		Path lockFile = gitMetadataDirectory.resolve(INDEX_LOCK_FILE_NAME);

		// Polls every 10 ms; timeout and interrupt do not throw, so execution always reaches the
		// stale-file check below.
		WaitUtil.condition(
						IWaitCondition.of(() -> !Files.exists(lockFile))
								.or(IWaitCondition.of(() -> ShutdownManager.getInstance().isShutdownStarted()))
				)
				.timeout(MAX_LOCK_FILE_WAIT_TIME)
				.pollInterval(Duration.ofMillis(10))
				.asWaitingFor("git " + INDEX_LOCK_FILE_NAME + " file to be removed")
				.continueSilentlyOnTimeoutOrInterrupt()
				.execute();

		// Still present after the wait means either the 15 minute timeout elapsed or a shutdown
		// started; only after a timeout without shutdown is the file treated as stale and deleted.
		if (Files.exists(lockFile) && !ShutdownManager.getInstance().isShutdownStarted()) {
			cleanupStaleLockFile(lockFile, gitMetadataDirectory);
		}

		// Must be the last statement in this method as shutdowns are blocked until this lock is released again.
		lock.beginNoShutdownRegion();
		return lock;
	}

	/**
	 * Attempts to delete a presumably stale git lock file, logging the outcome.
	 */
	private static void cleanupStaleLockFile(Path lockFile, Path gitMetadataDirectory) {
		try {
			LOGGER.warn("Stale lock file {} detected after waiting {} minutes. Attempting to delete it to prevent further lock failures.",
					lockFile, MAX_LOCK_FILE_WAIT_TIME.toMinutes());
			// A failed delete is only logged, so the caller still receives the held lock even if
			// index.lock remains.
			Files.delete(lockFile);
			LOGGER.info("Successfully deleted stale lock file {} in repository {}.", lockFile, gitMetadataDirectory);
		} catch (IOException e) {
			LOGGER.error(
					"Failed to delete stale lock file {} in repository {}. Manual cleanup may be required.",
					lockFile, gitMetadataDirectory, e);
		}
	}

	/**
	 * Reentrant per thread; each successful lockGitDirectoryForWriting call must be paired with
	 * exactly one unlock or close.
	 */
	public static final class GitDirectoryLock implements AutoCloseable {

		private final Lock delegate = new ReentrantLock();
		private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();
		/**
		 * Nesting depth of the current owner; only read and written while delegate is held, so the
		 * ReentrantLock guards it.
		 */
		private int reentrantLockCount;

		private void lock() {
			delegate.lock();
		}

		private void beginNoShutdownRegion() throws RepositoryException {
			// Only the outermost acquisition enters the no-shutdown region; nested acquisitions by
			// the same thread just raise the count.
			if (reentrantLockCount == 0) {
				boolean couldEnterNoShutdownRegion = shutdownLock.enterNoShutdownRegion();
				if (!couldEnterNoShutdownRegion) {
					// Releases the in-memory lock before throwing so a refused acquisition leaves
					// nothing held and the count unchanged.
					delegate.unlock();
					throw new RepositoryException("Melnevo is already shutting down");
				}
			}

			reentrantLockCount++;
		}

		/**
		 * Releases the lock. The no-shutdown region is ended once the outermost lock is released.
		 */
		public void unlock() {
			// Decremented before delegate.unlock so the count is still guarded; with nesting depth
			// 2 the first unlock leaves 1 and keeps shutdowns blocked.
			reentrantLockCount--;
			if (reentrantLockCount == 0) {
				shutdownLock.exitNoShutdownRegion();
			}
			delegate.unlock();
		}

		@Override
		public void close() {
			unlock();
		}
	}

}
