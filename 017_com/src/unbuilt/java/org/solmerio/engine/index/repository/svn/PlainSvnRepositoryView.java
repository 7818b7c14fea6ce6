package org.solmerio.engine.index.repository.svn;

import com.melnevo.index.repository.svn.SvnRepositoryViewBase;

import com.melnevo.index.repository.svn.SvnLogCacheIndex;

import com.melnevo.index.repository.svn.SvnExternalTarget;

import com.melnevo.index.repository.svn.SvnChangeEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * SVN-specific implementation of repositoryView. This is limited to the SVN
 * repository at the configured URL, e.g. to either the trunk or a branch - but
 * doesn't contain externals.
 */
public class PlainSvnRepositoryView extends SvnRepositoryViewBase {

	/** SVN URL of the root of the repository we are currently looking at. */
	private final String repositoryRoot;

	/** Creates an {@link ISvnRepositoryView} */
	public PlainSvnRepositoryView(SVNRepository repository, IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex)
			throws RepositoryException {
		// The root is resolved once here and reused for every log query, so a failed lookup fails
		// construction rather than a later call.
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex);
		try {
			repositoryRoot = SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString();
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		// Relative path of the configured location below the repository root, used as the single
		// target's suffix so the log covers only this location.
		String mainSuffix = StringUtils.stripPrefix(mainRepository.getLocation().toDecodedString(), repositoryRoot);
		List<SvnExternalTarget> externalTargets = Collections
				.singletonList(new SvnExternalTarget("", repositoryRoot, mainSuffix, 0));
		// Starts one millisecond before the later of the two timestamps, so a commit exactly at
		// that timestamp is still included.
		long timestamp = Math.max(nextScanTimestamp, startTimestamp) - 1;

		// The fixed key "##single-root##" must match the one used in getLogEntry, which reads
		// entries back from the same log cache.
		SvnLogQueue logQueue = new SvnLogQueue("##single-root##", getOrCreateRepository(repositoryRoot), externalTargets,
				Collections.emptyList(), logCacheIndex, timestamp, null, repositoryExecutor, isPathIncluded,
				canSubPathsBeIncluded, branchNameExtractor);

		List<SvnChangeEntry> result = new ArrayList<>();
		// Returns at most maximumChunkSize entries and stops early when the queue runs dry, so an
		// empty list means nothing is left to read.
		for (int i = 0; i < maximumChunkSize && !logQueue.isEmpty(); i++) {
			result.add(logQueue.pollEntry());
		}
		return result;
	}

	/**
	 * Returns timestamps of the paths on the repository HEAD at the given subfolders. The timestamps
	 * have milliseconds precision.
	 *
	 * @param paths the paths for which the HEAD URL should be searched.
	 * @return timestamps of the respective paths on HEAD, -1 for non existing paths
	 * @throws RepositoryException if there is an error finding a HEAD.
	 */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		SVNWCClient wcClient = clientManager.getWCClient();

		try {
			Map<String, Long> result = new HashMap<>();
			for (String path : paths) {
				// A path missing at HEAD maps to -1 rather than aborting the whole batch; any
				// other SVN error aborts all paths.
				result.put(path, getTimestampForPath(wcClient, path));
			}

			return result;
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the timestamp of the path on the repository HEAD.
	 *
	 * @return timestamp with milliseconds precision or -1 if path does not exist at HEAD
	 */
	private long getTimestampForPath(SVNWCClient wcClient, String path) throws SVNException {
		try {
			SVNInfo entry = wcClient
					.doInfo(mainRepository.getLocation().appendPath(path, false), SVNRevision.HEAD, SVNRevision.HEAD);
			return entry.getCommittedDate().getTime();
		} catch (SVNException e) {
			// Only RA_ILLEGAL_URL is taken to mean the path does not exist; every other error code
			// propagates to the caller.
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.RA_ILLEGAL_URL) {
				return -1;
			} else {
				throw e;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public SvnChangeEntry getLogEntry(String revision) throws RepositoryException {
		try {
			// The revision must be numeric; a non-numeric string throws NumberFormatException,
			// which is not wrapped here.
			return logCacheIndex.getRepositoryLog("##single-root##", Long.parseLong(revision));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(String uriSuffix, String fromRevision) throws RepositoryException {
		try {
			// A non-numeric fromRevision surfaces as RepositoryException, like SVN errors.
			return crawl(mainRepository, uriSuffix, Long.parseLong(fromRevision), repositoryExecutor, isPathIncluded,
					canSubPathsBeIncluded);
		} catch (NumberFormatException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String repositoryRelativePath, String revision) {
		// The revision must parse as a long, or NumberFormatException is thrown.
		return new BinaryContentAccessor(mainRepository, repositoryRelativePath, Long.parseLong(revision));
	}

	/** {@inheritDoc} */
	@Override
	public String resolveMainRepositoryRevision(long revision) {
		// On Subversion, the main revision directly applies to the main
		// repository
		return Long.toString(revision);
	}

}
