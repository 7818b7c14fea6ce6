package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * View on the SVN repository at the configured URL (e.g. the repository with trunk and branches, or a single branch)
 * without externals. All entries are stored under {@link SvnChangeEntry#SINGLE_REPOSITORY_ROOT_NAME}, so composite
 * revisions are plain revision numbers.
 */
public class PlainSvnRepositoryView extends SvnRepositoryViewBase {

	/** Session at the repository root, used to read the log. */
	private final SVNRepository rootRepository;

	/** The main repository location as a target below the root. */
	private final SvnExternalTarget mainTarget;

	/** Constructor. */
	public PlainSvnRepositoryView(SVNRepository repository,
			PredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex, String branchesDirectory) throws RepositoryException {
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex,
				branchesDirectory);
		try {
			SVNURL root = SVNUtils.determineRepositoryRoot(mainRepository, true);
			rootRepository = getOrCreateRepository(root.toString());
			String mainSuffix = SVNUtils.trimSlashes(mainRepository.getRepositoryPath(""));
			// Paths in the log are absolute below the real root, which may lie above the accessible root
			String rootSuffix = SVNUtils.trimSlashes(rootRepository.getRepositoryPath(""));
			if (!rootSuffix.isEmpty()) {
				mainSuffix = SVNUtils.trimSlashes(mainSuffix.substring(Math.min(mainSuffix.length(),
						rootSuffix.length())));
			}
			mainTarget = new SvnExternalTarget("", root.toDecodedString(), mainSuffix, 0);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public String getMainRepositoryRoot() {
		return SvnChangeEntry.SINGLE_REPOSITORY_ROOT_NAME;
	}

	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		SvnLogReader reader = new SvnLogReader(rootRepository, SvnChangeEntry.SINGLE_REPOSITORY_ROOT_NAME,
				Collections.singletonList(mainTarget), mainTarget, isPathIncluded, canSubPathsBeIncluded,
				branchNameExtractor, repositoryExecutor);
		List<SvnChangeEntry> result = new ArrayList<>();
		for (SvnLogReader.ReadEntry readEntry : reader.read(Math.max(nextScanTimestamp, startTimestamp),
				maximumChunkSize)) {
			result.add(readEntry.entry());
		}
		try {
			logCacheIndex.insertLogEntries(result);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		return result;
	}

	@Override
	public @Nullable SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException {
		try {
			return logCacheIndex.getRepositoryLog(SvnChangeEntry.SINGLE_REPOSITORY_ROOT_NAME,
					parseRevision(compositeRevision));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> crawl(String path, String compositeRevision) throws RepositoryException {
		try {
			return crawl(mainRepository, path, parseRevision(compositeRevision), repositoryExecutor, isPathIncluded,
					canSubPathsBeIncluded);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String compositeRevision)
			throws RepositoryException {
		return new BinaryContentAccessor(mainRepository, path, parseRevision(compositeRevision));
	}

	/** Returns the revision number of a composite revision. */
	private static long parseRevision(String compositeRevision) throws RepositoryException {
		try {
			return SvnChangeEntry.parseCompositeRevision(compositeRevision).getFirst();
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid SVN revision: " + compositeRevision, e);
		}
	}
}
