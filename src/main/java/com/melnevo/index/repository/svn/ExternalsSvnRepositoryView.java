package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * View on the SVN repository at the configured URL including its svn:externals. Externals appear in the working copy
 * at their local path; their files are crawled and read from the external's repository, and commits to the externals
 * (unless pinned to a fixed revision) are part of the log. Entries are stored per repository root, so composite
 * revisions name the root of the commit ({@code <revision>@<root>}).
 * <p>
 * The externals active at a point in time are kept as snapshots in the {@link SvnLogCacheIndex}. Definitions are
 * updated when a main repository commit modifies, adds or deletes directories; the file changes of added and removed
 * externals are added to that commit. Externals defined inside externals are not followed.
 */
public class ExternalsSvnRepositoryView extends SvnRepositoryViewBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Decides which externals definitions (by working copy path of the defining directory) are considered. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** The (decoded) root URL of the main repository, with trailing slash; the key of its entries. */
	private final String mainRepositoryRoot;

	/** The main repository location as a target below its root. */
	private final SvnExternalTarget mainTarget;

	/** The context of the last resolved composite revision, as content is read path by path. */
	private @Nullable Pair<String, RevisionContext> lastRevisionContext;

	/** Constructor; the patterns select the directories whose externals are followed. */
	public ExternalsSvnRepositoryView(SVNRepository repository,
			PredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex, IncludeExcludeAntPatternSupport externalsPatternSupport,
			String branchesDirectory) throws RepositoryException {
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex,
				branchesDirectory);
		this.externalsPatternSupport = externalsPatternSupport;
		try {
			SVNURL root = SVNUtils.determineRepositoryRoot(mainRepository, true);
			SVNRepository rootRepository = getOrCreateRepository(root.toString());
			String mainSuffix = SVNUtils.trimSlashes(mainRepository.getRepositoryPath(""));
			String rootSuffix = SVNUtils.trimSlashes(rootRepository.getRepositoryPath(""));
			if (!rootSuffix.isEmpty()) {
				mainSuffix = SVNUtils.trimSlashes(mainSuffix.substring(Math.min(mainSuffix.length(),
						rootSuffix.length())));
			}
			mainTarget = new SvnExternalTarget("", root.toDecodedString(), mainSuffix, 0);
			mainRepositoryRoot = mainTarget.getRepositoryRoot();
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public String getMainRepositoryRoot() {
		return mainRepositoryRoot;
	}

	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		try {
			return readNextLogEntries(Math.max(nextScanTimestamp, startTimestamp), maximumChunkSize);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Reads the log of the main repository and all externals. If a commit changes the externals, reading restarts at
	 * that commit with the new externals.
	 */
	private List<SvnChangeEntry> readNextLogEntries(long fromTimestamp, int maximumChunkSize)
			throws RepositoryException, StorageException {
		SvnExternalsInfo externals = getOrComputeExternals(fromTimestamp - 1);
		long latestExternalsTimestamp = fromTimestamp - 1;

		List<SvnChangeEntry> result = new ArrayList<>();
		Set<String> seenRevisions = new HashSet<>();
		long scanTimestamp = fromTimestamp;
		while (result.size() < maximumChunkSize) {
			int remaining = maximumChunkSize - result.size();
			List<SvnLogReader.ReadEntry> candidates = readAllRoots(externals, scanTimestamp,
					remaining + seenRevisions.size());
			candidates.removeIf(candidate -> seenRevisions.contains(candidate.entry().getCompositeRevision()));
			if (candidates.isEmpty()) {
				break;
			}

			boolean externalsChanged = false;
			for (SvnLogReader.ReadEntry candidate : candidates.subList(0, Math.min(remaining, candidates.size()))) {
				SvnChangeEntry entry = candidate.entry();
				result.add(entry);
				seenRevisions.add(entry.getCompositeRevision());
				if (!mainRepositoryRoot.equals(entry.getRepositoryRoot()) || !candidate.hasDirectoryChanges()) {
					continue;
				}
				Optional<SvnExternalsInfo> updatedExternals = updateExternals(externals, candidate);
				if (updatedExternals.isPresent()) {
					externals = updatedExternals.get();
					// Snapshots must have strictly increasing timestamps
					latestExternalsTimestamp = Math.max(entry.getTimestamp(), latestExternalsTimestamp + 1);
					logCacheIndex.insertExternalInfos(latestExternalsTimestamp, externals);
					scanTimestamp = entry.getTimestamp();
					externalsChanged = true;
					break;
				}
			}
			if (!externalsChanged) {
				break;
			}
		}

		logCacheIndex.insertLogEntries(result);
		return result;
	}

	/**
	 * Returns the externals snapshot valid at the given timestamp. If there is none yet (initial synchronization or
	 * after an invalidation), the externals are computed from the main repository and stored.
	 */
	private SvnExternalsInfo getOrComputeExternals(long timestamp) throws RepositoryException, StorageException {
		if (!logCacheIndex.isEmpty()) {
			SvnExternalsInfo stored = logCacheIndex.getExternalInfos(timestamp);
			if (stored != null) {
				return stored;
			}
		}
		SvnExternalsInfo externals = new SvnExternalsInfo();
		try {
			long mainRevision = SVNUtils.getRevisionForTimestamp(mainRepository, timestamp);
			if (mainRevision > 0) {
				externals = new SvnExternalsInfo(SvnExternalsRetriever.getExternalsRemote("", mainRepository, "",
						mainRevision, true, repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded));
			}
		} catch (SVNException e) {
			throw new RepositoryException("Failed to determine the svn:externals of " + mainRepository.getLocation(),
					e);
		}
		if (logCacheIndex.isEmpty()) {
			logCacheIndex.insertExternalInfos(timestamp, externals);
		}
		return externals;
	}

	/**
	 * Reads the next entries of the main repository and all externals that follow the head, merged by timestamp (main
	 * repository first for equal timestamps).
	 */
	private List<SvnLogReader.ReadEntry> readAllRoots(SvnExternalsInfo externals, long fromTimestamp, int limit)
			throws RepositoryException {
		Map<String, List<SvnExternalTarget>> targetsByRoot = new LinkedHashMap<>();
		targetsByRoot.computeIfAbsent(mainRepositoryRoot, root -> new ArrayList<>()).add(mainTarget);
		for (SvnExternalTarget target : externals.getTargets()) {
			if (!target.hasFixedRevision() && canSubPathsBeIncluded.test(target.getLocalPath())) {
				targetsByRoot.computeIfAbsent(target.getRepositoryRoot(), root -> new ArrayList<>()).add(target);
			}
		}

		List<SvnLogReader.ReadEntry> result = new ArrayList<>();
		for (Map.Entry<String, List<SvnExternalTarget>> rootAndTargets : targetsByRoot.entrySet()) {
			String root = rootAndTargets.getKey();
			boolean isMainRoot = mainRepositoryRoot.equals(root);
			SvnLogReader reader = new SvnLogReader(getRepositoryForRoot(root), root, rootAndTargets.getValue(),
					isMainRoot ? mainTarget : null, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor,
					repositoryExecutor);
			try {
				result.addAll(reader.read(fromTimestamp, limit));
			} catch (RepositoryException e) {
				if (isMainRoot) {
					throw e;
				}
				LOGGER.warn("Skipping the log of externals in " + root + ": " + e.getMessage(), e);
			}
		}
		result.sort(Comparator.comparingLong((SvnLogReader.ReadEntry entry) -> entry.entry().getTimestamp())
				.thenComparing(entry -> !mainRepositoryRoot.equals(entry.entry().getRepositoryRoot()))
				.thenComparing(entry -> entry.entry().getRepositoryRoot())
				.thenComparingLong(entry -> entry.entry().getRevision()));
		return result;
	}

	/**
	 * Applies the directory changes of a main repository commit to the externals. If the externals change, the commit
	 * is extended by the removal of the files of removed externals and the addition of the files of added externals.
	 *
	 * @return the new externals, if they changed
	 */
	private Optional<SvnExternalsInfo> updateExternals(SvnExternalsInfo externals, SvnLogReader.ReadEntry readEntry)
			throws RepositoryException {
		SvnChangeEntry entry = readEntry.entry();
		long revision = entry.getRevision();
		Set<SvnExternalTarget> newTargets = new LinkedHashSet<>(externals.getTargets());
		try {
			for (String deletedDirectory : readEntry.deletedDirectories()) {
				newTargets.removeIf(target -> isSameOrBelow(target.getLocalPath(), deletedDirectory));
			}
			for (String modifiedDirectory : readEntry.modifiedDirectories()) {
				List<SvnExternalTarget> before = getExternalsDefinedAt(modifiedDirectory, revision - 1, false);
				List<SvnExternalTarget> after = getExternalsDefinedAt(modifiedDirectory, revision, false);
				if (!new HashSet<>(before).equals(new HashSet<>(after))) {
					before.forEach(newTargets::remove);
					newTargets.addAll(after);
				}
			}
			for (Map.Entry<String, Boolean> addedDirectory : readEntry.addedDirectoriesWithCopyFlag().entrySet()) {
				// Copied directories may bring definitions in sub directories along
				newTargets.addAll(getExternalsDefinedAt(addedDirectory.getKey(), revision, addedDirectory.getValue()));
			}
		} catch (SVNException e) {
			throw new RepositoryException("Failed to update the svn:externals at revision " + revision, e);
		}

		Set<SvnExternalTarget> oldTargets = new LinkedHashSet<>(externals.getTargets());
		if (oldTargets.equals(newTargets)) {
			return Optional.empty();
		}

		for (SvnExternalTarget removedTarget : oldTargets) {
			if (!newTargets.contains(removedTarget)) {
				entry.addClearedExternalPath(removedTarget.getLocalPath());
				for (String path : crawlExternal(removedTarget, "", entry.getTimestamp() - 1)) {
					entry.addChange(path, ERepositoryChangeType.DELETE, null, null);
				}
			}
		}
		for (SvnExternalTarget addedTarget : newTargets) {
			if (!oldTargets.contains(addedTarget)) {
				entry.addAddedExternalTarget(addedTarget);
				for (String path : crawlExternal(addedTarget, "", entry.getTimestamp())) {
					entry.addChange(path, ERepositoryChangeType.ADD, null, null);
				}
				branchNameExtractor.apply(addedTarget.getLocalPath()).ifPresent(entry::addBranchName);
			}
		}
		LOGGER.debug("svn:externals changed in revision {}: {}", revision, newTargets);
		return Optional.of(new SvnExternalsInfo(newTargets));
	}

	/**
	 * Returns the externals defined on the given directory (working copy path) of the main repository, or also on its
	 * sub directories if recursive. Local paths are relative to the main repository location.
	 */
	private List<SvnExternalTarget> getExternalsDefinedAt(String directory, long revision, boolean recursive)
			throws SVNException {
		if (revision <= 0) {
			return new ArrayList<>();
		}
		List<SvnExternalTarget> externals = SvnExternalsRetriever.getExternalsRemote(directory, mainRepository,
				directory, revision, recursive, repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded);
		List<SvnExternalTarget> result = new ArrayList<>();
		for (SvnExternalTarget external : externals) {
			result.add(external.copyWithPrefixedLocalPath(directory));
		}
		return result;
	}

	/** Whether the path equals the directory or lies below it. */
	private static boolean isSameOrBelow(String path, String directory) {
		return directory.isEmpty() || path.equals(directory) || path.startsWith(directory + "/");
	}

	/** Returns the repository root of a parsed revision; plain revision numbers denote main repository revisions. */
	private String resolveRoot(String root) {
		return SvnChangeEntry.SINGLE_REPOSITORY_ROOT_NAME.equals(root) ? mainRepositoryRoot : root;
	}

	@Override
	public @Nullable SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException {
		Pair<Long, String> revisionAndRoot = parseRevision(compositeRevision);
		String root = resolveRoot(revisionAndRoot.getSecond());
		try {
			return logCacheIndex.getRepositoryLog(root, revisionAndRoot.getFirst());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Set<String> crawl(String path, String compositeRevision) throws RepositoryException {
		RevisionContext context = resolveRevisionContext(compositeRevision);
		String trimmedPath = SVNUtils.trimSlashes(path);
		Set<String> result = new HashSet<>();
		try {
			result.addAll(crawl(mainRepository, path, context.mainRevision(), repositoryExecutor, isPathIncluded,
					canSubPathsBeIncluded));
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}

		for (SvnExternalTarget target : context.externals().getTargets()) {
			String localPath = target.getLocalPath();
			if (isSameOrBelow(localPath, trimmedPath)) {
				result.addAll(crawlExternal(target, "", context.timestamp()));
			} else if (isSameOrBelow(trimmedPath, localPath)) {
				String subPath = trimmedPath.substring(localPath.length());
				result.addAll(crawlExternal(target, SVNUtils.trimSlashes(subPath), context.timestamp()));
			}
		}
		return result;
	}

	/**
	 * Crawls the given sub path (relative to the external's local path) of the external at the given timestamp.
	 *
	 * @return the included working copy paths
	 */
	private Set<String> crawlExternal(SvnExternalTarget target, String subPath, long timestamp)
			throws RepositoryException {
		Set<String> result = new HashSet<>();
		if (!canSubPathsBeIncluded.test(target.getLocalPath())) {
			return result;
		}
		SVNRepository repository = getRepositoryForRoot(target.getRepositoryRoot());
		long revision = resolveExternalRevision(target, timestamp);
		if (revision <= 0) {
			return result;
		}
		String serverPath = target.resolveWcToServerPath(
				subPath.isEmpty() ? target.getLocalPath() : target.getLocalPath() + "/" + subPath);
		try {
			Set<String> serverPaths = crawl(repository, serverPath, revision, repositoryExecutor,
					path -> isPathIncluded.test(target.resolveServerToWcPath(path)),
					path -> canSubPathsBeIncluded.test(target.resolveServerToWcPath(path)));
			for (String path : serverPaths) {
				result.add(target.resolveServerToWcPath(path));
			}
		} catch (SVNException e) {
			LOGGER.warn("Failed to crawl external " + target + " at revision " + revision + ": " + e.getMessage(), e);
		}
		return result;
	}

	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String compositeRevision)
			throws RepositoryException {
		RevisionContext context = resolveRevisionContext(compositeRevision);
		Optional<SvnExternalTarget> target = context.externals().findTargetContaining(path);
		if (target.isEmpty()) {
			return new BinaryContentAccessor(mainRepository, path, context.mainRevision());
		}
		return new BinaryContentAccessor(getRepositoryForRoot(target.get().getRepositoryRoot()),
				target.get().resolveWcToServerPath(path), resolveExternalRevision(target.get(), context.timestamp()));
	}

	/** Resolves the timestamp, main repository revision and externals of a composite revision. */
	private RevisionContext resolveRevisionContext(String compositeRevision) throws RepositoryException {
		Pair<String, RevisionContext> last = lastRevisionContext;
		if (last != null && last.getFirst().equals(compositeRevision)) {
			return last.getSecond();
		}

		Pair<Long, String> revisionAndRoot = parseRevision(compositeRevision);
		long revision = revisionAndRoot.getFirst();
		String root = resolveRoot(revisionAndRoot.getSecond());
		try {
			SvnChangeEntry entry = logCacheIndex.getRepositoryLog(root, revision);
			long timestamp;
			long mainRevision;
			if (mainRepositoryRoot.equals(root)) {
				mainRevision = revision;
				timestamp = entry != null ? entry.getTimestamp() : SVNUtils.getRevisionTimestamp(mainRepository,
						revision);
			} else {
				if (entry == null) {
					throw new RepositoryException("Unknown revision " + compositeRevision);
				}
				timestamp = entry.getTimestamp();
				mainRevision = resolveRevision(mainRepositoryRoot, mainRepository, timestamp);
			}
			SvnExternalsInfo externals = logCacheIndex.getExternalInfos(timestamp);
			if (externals == null) {
				externals = new SvnExternalsInfo();
			}
			RevisionContext context = new RevisionContext(timestamp, mainRevision, externals);
			lastRevisionContext = new Pair<>(compositeRevision, context);
			return context;
		} catch (StorageException | SVNException e) {
			throw new RepositoryException("Failed to resolve revision " + compositeRevision, e);
		}
	}

	/** Returns the revision of the external at the given timestamp (its fixed revision, if any). */
	private long resolveExternalRevision(SvnExternalTarget target, long timestamp) throws RepositoryException {
		if (target.hasFixedRevision()) {
			return target.getFixedRevision();
		}
		try {
			return resolveRevision(target.getRepositoryRoot(), getRepositoryForRoot(target.getRepositoryRoot()),
					timestamp);
		} catch (StorageException | SVNException e) {
			throw new RepositoryException("Failed to resolve the revision of " + target + " at " + timestamp, e);
		}
	}

	/**
	 * Returns the latest revision of the given root at the given timestamp. Uses the cached log entries of the root
	 * (whose latest revision at a timestamp is the latest revision of the logged paths) and asks the server (caching the
	 * answer) if there are none.
	 */
	private long resolveRevision(String root, SVNRepository repository, long timestamp)
			throws StorageException, SVNException {
		long revision = logCacheIndex.getOriginRevisionForTimestamp(root, timestamp);
		if (revision > 0) {
			return revision;
		}
		revision = SVNUtils.getRevisionForTimestamp(repository, timestamp);
		if (revision > 0) {
			logCacheIndex.insertTimestampToRevisionMapping(timestamp, revision, root);
		}
		return revision;
	}

	/** Returns the session for the given (decoded) repository root. */
	private SVNRepository getRepositoryForRoot(String decodedRoot) throws RepositoryException {
		try {
			return getOrCreateRepository(SVNURL.parseURIDecoded(decodedRoot).toString());
		} catch (SVNException e) {
			throw new RepositoryException("Invalid repository root " + decodedRoot, e);
		}
	}

	/** Parses a composite revision into revision number and root. */
	private static Pair<Long, String> parseRevision(String compositeRevision) throws RepositoryException {
		try {
			return SvnChangeEntry.parseCompositeRevision(compositeRevision);
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid SVN revision: " + compositeRevision, e);
		}
	}

	/** The state of the working copy at a composite revision. */
	private record RevisionContext(long timestamp, long mainRevision, SvnExternalsInfo externals) {
	}
}
