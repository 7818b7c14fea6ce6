package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.shared.RepositoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/** Common base implementation for {@link ISvnRepositoryView} objects. */
public abstract class SvnRepositoryViewBase implements ISvnRepositoryView {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both root and sub repositories created for this, to reuse SVN sessions.
	 * Maps from repository root to the repository.
	 */
	private final Map<String, SVNRepository> repositories = new HashMap<>();

	/** Subversion repository connection to get versions from. */
	protected final SVNRepository mainRepository;

	/** Decides whether a path is included. */
	protected final PredicateWithException<String, RepositoryException> isPathIncluded;

	/** Decides whether sub paths of a path can be included. */
	protected final Predicate<String> canSubPathsBeIncluded;

	/** Extracts the branch name from a path, if any. */
	protected final Function<String, Optional<String>> branchNameExtractor;

	/** An index to the log cache */
	protected final SvnLogCacheIndex logCacheIndex;

	/** Client manager using the same authentication as the main repository */
	protected final SVNClientManager clientManager;

	/** The repository executor. */
	protected final SvnRepositoryExecutor repositoryExecutor = new SvnRepositoryExecutor();

	/**
	 * The root directory of the recent branches, i.e. "/branches" or similar.
	 */
	protected final String branchesDirectory;

	/** Constructor. */
	protected SvnRepositoryViewBase(SVNRepository mainRepository,
			PredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex, String branchesDirectory) {
		this.mainRepository = mainRepository;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
		this.branchNameExtractor = branchNameExtractor;
		this.logCacheIndex = logCacheIndex;
		this.branchesDirectory = branchesDirectory;
		this.clientManager = SVNClientManager.newInstance(null, mainRepository.getAuthenticationManager());
	}

	/**
	 * Returns the {@link SVNRepository} for the given root path, reusing an
	 * existing one, if it was already created for this view.
	 */
	protected SVNRepository getOrCreateRepository(String repositoryRoot) throws RepositoryException {
		// The repositories map is a plain HashMap with no synchronization, so this method must not
		// be called from several threads at once.
		SVNRepository result = repositories.get(repositoryRoot);
		if (result == null) {
			try {
				result = SVNUtils.createRepository(repositoryRoot, null, null);
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
			// Sub repositories reuse the main repository's authentication, so one login covers
			// both root and externals repositories.
			result.setAuthenticationManager(mainRepository.getAuthenticationManager());
			repositories.put(repositoryRoot, result);
		}
		return result;
	}

	@Override
	public SVNClientManager getClientManager() {
		return clientManager;
	}

	@Override
	public List<byte @Nullable []> getContent(List<String> paths, String revision) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting getContent on " + paths.size() + " files in revision " + revision);

		try {
			List<Future<Pair<byte @Nullable [], SVNException>>> futures = new ArrayList<>();
			for (String path : paths) {
				BinaryContentAccessor contentAccessor = getBinaryContentAccessor(path, revision);

				// Each path becomes its own task on the accessor's execution repository, so
				// fetches can run in parallel while results keep the order of the input paths.
				futures.add(repositoryExecutor.submit(repository -> {
					return contentAccessor.getContentWithRetry(repository);
				}, contentAccessor.executionRepository));
			}

			List<byte @Nullable []> result = new ArrayList<>();
			for (Future<Pair<byte @Nullable [], SVNException>> future : futures) {
				// Waiting on the futures in submission order keeps the result list aligned with
				// paths, even if tasks finish out of order.
				Pair<byte @Nullable [], SVNException> resultAndException = future.get();
				// throw the exception on the main thread, to avoid crashing the
				// executor
				if (resultAndException.getSecond() != null) {
					// The first failing path aborts the whole call; results already fetched are
					// discarded.
					throw resultAndException.getSecond();
				}
				result.add(resultAndException.getFirst());
			}

			LOGGER.debug("Finished getContent (" + monitor.stop() + "ms)");
			return result;
		} catch (SVNException | InterruptedException | ExecutionException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns an accessor to get the binary content of a path in a revision. */
	protected abstract BinaryContentAccessor getBinaryContentAccessor(String path, String revision)
			throws RepositoryException;

	@Override
	public void close() {
		// The client manager and executor are shut down before the sessions they may use are
		// closed.
		clientManager.dispose();
		repositoryExecutor.close();
		for (SVNRepository repository : repositories.values()) {
			repository.closeSession();
		}
		mainRepository.closeSession();
	}

	/**
	 * Crawls the repository to find included paths.
	 *
	 * @param basePath
	 *            the path to start crawling at
	 * @param revision
	 *            the revision to crawl
	 * @param repositoryExecutor
	 *            the executor to run the crawl tasks on
	 * @return the set of paths included in the crawl.
	 */
	protected static Set<String> crawl(SVNRepository repository, String basePath, long revision,
			SvnRepositoryExecutor repositoryExecutor,
			PredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded) throws SVNException {

		// Returns early, without touching the server, when no sub path of the base could be
		// included.
		if (!canSubPathsBeIncluded.test(basePath)) {
			return Collections.emptySet();
		}

		// Checks that the base path exists at this revision; a missing directory yields an
		// empty set instead of an exception.
		SVNDirEntry baseEntry;
		try {
			baseEntry = repository.info(basePath, revision);
		} catch (SVNException e) {
			baseEntry = null;
		}
		if (baseEntry == null) {
			LOGGER.warn("Attempted to crawl non-existing directory " + basePath + " in "
					+ repository.getLocation().toDecodedString() + " at revision " + revision
					+ ". Might be caused by invalid externals.");
			return Collections.emptySet();
		}

		SvnCrawlHelper crawlHelper = new SvnCrawlHelper(repository, revision, repositoryExecutor, isPathIncluded,
				canSubPathsBeIncluded);
		crawlHelper.crawl(basePath);
		// Waits for all crawl tasks, so the returned path set is complete.
		crawlHelper.waitForTasks();
		return crawlHelper.paths;
	}

	@Override
	public long getFirstCommitTimestamp(String path) {
		try {
			SVNRepository repository = getOrCreateRepository(
					mainRepository.getLocation().appendPath(path, false).toDecodedString());
			// Asks for the first log entry from revision 1 onwards, i.e. the oldest commit that
			// touched the path.
			Optional<SVNLogEntry> entry = SVNUtils.getFirstLogEntryByRevision(repository, 1);

			if (!entry.isPresent() || entry.get().getDate() == null) {
				// Returns -1 when no entry or no date is found; failures also give -1 rather than
				// an exception.
				return -1;
			}
			return entry.get().getDate().getTime();
		} catch (SVNException | RepositoryException e) {
			LOGGER.warn("Had exception during timestamp resolution of " + path + ": " + e.getMessage(), e);
			return -1;
		}
	}

	@Override
	public List<String> listDirectories(String path) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting listDirectories on " + path);

		List<SVNDirEntry> entries = new ArrayList<>();

		try {
			// Revision -1 means HEAD; only the direct children are listed, and files are then
			// filtered out.
			mainRepository.getDir(path, -1, null, 1, entries);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}

		LOGGER.debug("Finished listDirectories (" + monitor.stop() + "ms)");
		return CollectionUtils.filterAndMap(entries, entry -> entry.getKind() == SVNNodeKind.DIR,
				entry -> entry.getName());
	}

	/** Describes an accessor to get binary file content given a repository. */
	protected class BinaryContentAccessor {

		/** The execution repository for this accessor. */
		private final SVNRepository executionRepository;

		/** The path to retrieve the content from. */
		private String resolvedPath;

		/** The revision to retrieve the content at. */
		private long resolvedRevision;

		/** Constructor */
		public BinaryContentAccessor(SVNRepository executionRepository, String resolvedPath, long resolvedRevision) {
			this.executionRepository = executionRepository;
			this.resolvedPath = resolvedPath;
			this.resolvedRevision = resolvedRevision;
		}

		/**
		 * Tries to retrieve the content at the location, retrying if an
		 * exception is encountered.
		 */
		public final byte @Nullable [] getContentWithRetry(SVNRepository repository) throws SVNException {
			// The list works as a holder, because the lambda passed to the retry helper cannot
			// assign a local variable.
			List<byte @Nullable []> result = new ArrayList<>(1);
			SVNUtils.runWithRetry(() -> result
					.add(SVNUtils.getBinaryContent(resolvedPath, resolvedRevision, repository)), e -> {
						LOGGER.warn(
								"Failed to retrieve content of " + resolvedPath + " at revision " + resolvedRevision
								+ ". Retrying!", e);
					}, exception -> {
						// Rethrows once retrying gives up.
						throw exception;
					});
			// Holds the value from the successful attempt; an entry may be null, matching the
			// nullable return type.
			return result.get(0);
		}
	}
}
