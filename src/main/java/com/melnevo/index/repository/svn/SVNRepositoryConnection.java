package com.melnevo.index.repository.svn;


import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.CommitInformation;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.melnevo.index.repository.IRepositoryState;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNDiffClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Connection to a single subversion repository. The SVN log is mirrored into a log cache index, from which the commit
 * tree is built. Branches are either the trunk or sub-directories of the configured branches directory.
 */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** Logging to console and logfile. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The path separator in SVN. */
	private static final String SEPARATOR = "/";

	/** Maximum number of log entries fetched per incremental synchronization run. */
	/* package */ static final int LOG_QUERY_SIZE = 100;

	/** The directory containing the branches. */
	private final String branchesDirectory;

	/** The view on the repository used for log, crawl and content access. */
	private final ISvnRepositoryView repositoryView;

	/** The repository to access. */
	private final SVNRepository repository;

	/** The index of all mirrored SVN log entries. */
	private final SvnLogCacheIndex logCacheIndex;

	/**
	 * The later of the configured start timestamp and the timestamp of the first commit in the repository. This is the
	 * lower bound for every SVN connector operation.
	 */
	private final long startTimestamp;

	/** The configured end timestamp. This is the upper bound for every SVN connector operation. */
	private final long endTimestamp;

	/** Set of revisions that will not be included when building the commit tree. */
	private final RegionSet ignoredRevisions;

	/** Whether the warning about a missing timestamp on the first commit was already logged. */
	private static boolean noStartTimestampFoundWarningLogged = false;

	/**
	 * Creates the connection and determines the start and end timestamps.
	 */
	public SVNRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
								   String branchesDirectory, String url, String userName, String password, boolean enableExternals,
								   IncludeExcludeAntPatternSupport externalsPatternSupport, SvnLogCacheIndex logCacheIndex,
								   RegionSet ignoredRevisions) throws RepositoryException {
		super(connectorBaseParameterStep);

		this.branchesDirectory = branchesDirectory;
		this.ignoredRevisions = ignoredRevisions;
		this.logCacheIndex = logCacheIndex;

		this.repository = createRepository(url, userName, password);
		this.repositoryView = createRepositoryView(enableExternals, externalsPatternSupport, logCacheIndex);

		long configuredStartTimestamp = getInstantForStartDateOrRevision(connectorBaseParameterStep.getStartDateOrRevision(),
				connectorBaseParameterStep.getMinimalStartTimestamp())
				.toEpochMilli();
		// use a repository with an accessible root to determine the first commit
		SVNRepository repositoryWithAccessibleRoot = getRepositoryWithAccessibleRoot(repository, userName, password);
		try {
			Optional<SVNLogEntry> firstLogEntry = SVNUtils.getFirstLogEntry(repositoryWithAccessibleRoot,
					configuredStartTimestamp);
			Date repositoryStartDate = firstLogEntry
					.orElseThrow(() -> new RepositoryException(
							"No commits found in repository " + repositoryWithAccessibleRoot.getLocation().toString()))
					.getDate();
			if (repositoryStartDate == null) {

				// The flag is static and shared by all connections, so the warning appears only once
				// until some connection finds a first-commit date and clears it.
				if (!noStartTimestampFoundWarningLogged) {
					LOGGER.warn(
							"No timestamp found on first SVN commit (Revision {}) in repository. Using configured timestamp instead.",
							firstLogEntry.get().getRevision());
					noStartTimestampFoundWarningLogged = true;
				}
				startTimestamp = configuredStartTimestamp;
			} else {
				// The start never lies before the first commit, so later operations do not scan an
				// empty range.
				startTimestamp = Math.max(configuredStartTimestamp, repositoryStartDate.getTime());
				noStartTimestampFoundWarningLogged = false;
			}
		} finally {
			// Closed here because this extra session is needed only to find the first commit.
			repositoryWithAccessibleRoot.closeSession();
		}

		endTimestamp = getInstantForEndDateOrRevision(connectorBaseParameterStep.getEndDateOrRevision()).toEpochMilli();
	}

	/** Creates the SVN repository to access. */
	private static SVNRepository createRepository(String url, String userName, String password)
			throws RepositoryException {
		try {
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a repository for the accessible repository root determined from the given repository.
	 */
	private static SVNRepository getRepositoryWithAccessibleRoot(SVNRepository repository, String userName,
																 String password) throws RepositoryException {
		try {
			SVNURL url = SVNUtils.determineRepositoryRoot(repository, true);
			return SVNUtils.createRepository(url, userName, password);
		} catch (SVNException e) {
			throw new RepositoryException("Could not create repository with corrected root.", e);
		}
	}

	/** Creates the repository view to use based on externals settings. */
	private ISvnRepositoryView createRepositoryView(boolean enableExternals,
													IncludeExcludeAntPatternSupport externalsPatternSupport, SvnLogCacheIndex logCacheIndex)
			throws RepositoryException {
		Function<String, Optional<String>> branchNameExtractor = path -> {
			try {
				// Paths outside trunk and the branches directory give an empty branch name instead
				// of an exception.
				return Optional.of((splitToBranchNameAndPath(path)).getFirst());
			} catch (RepositoryException e) {
				return Optional.empty();
			}
		};
		if (enableExternals) {
			return new ExternalsSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex, externalsPatternSupport, branchesDirectory);
		} else {
			return new PlainSvnRepositoryView(repository, this::isPathIncluded, this::canSubPathsBeIncluded,
					branchNameExtractor, logCacheIndex, branchesDirectory);
		}
	}

	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	@Override
	public IRepositoryState getRepositoryState() throws RepositoryException {
		try {
			return new SvnRepositoryState(calculateRevisionHashes());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Calculates per repository root a single-hash over all contained revision information (revision number, timestamp,
	 * author, message, and path). This way, we simply detect any modifications of the repository, no matter which kind
	 * of change (e.g. also new branches or changed commit messages) happened.
	 *
	 * @return A mapping from repository roots to the respective computed hash.
	 */
	private Map<String, Integer> calculateRevisionHashes() throws StorageException {
		Set<String> roots = logCacheIndex.getPersistedRepositoryRoots();

		Map<String, Integer> revisionHashes = HashMap.newHashMap(roots.size());

		HashFunction hashFunction = Hashing.murmur3_32_fixed();

		for (String root : roots) {
			Hasher hasher = hashFunction.newHasher();
			// Starting at revision 0 includes every persisted entry. Any change in revision, time,
			// author, message or paths changes the hash and therefore the repository state.
			List<SvnChangeEntry> entries = logCacheIndex.getPersistedEntries(root, 0);
			for (SvnChangeEntry entry : entries) {
				hasher.putLong(entry.getRevision());
				hasher.putLong(entry.getTimestamp());
				hasher.putString(entry.getAuthor(), StandardCharsets.UTF_8);
				hasher.putString(entry.getMessage(), StandardCharsets.UTF_8);
				for (String path : entry.getPaths()) {
					hasher.putString(path, StandardCharsets.UTF_8);
				}
			}
			revisionHashes.put(root, hasher.hash().asInt());
		}

		return revisionHashes;
	}

	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException, StorageException {

		cacheMainRepositoryRootSuffix();

		boolean fullySynchronized = synchronizeLogEntries();

		// Live branches are refreshed on every run, even when the log is still only partly
		// synchronized.
		logCacheIndex.setLiveBranches(loadLiveBranches());
		return fullySynchronized;
	}

	/**
	 * Checks if the main repository root is available in the log cache, otherwise queries and stores it.
	 */
	private void cacheMainRepositoryRootSuffix() throws RepositoryException, StorageException {
		if (logCacheIndex.getMainRepositoryRoot() == null) {
			logCacheIndex.updateMainRepositoryRoot(repositoryView.getMainRepositoryRoot());
		}
	}

	/**
	 * Incrementally builds the log cache by scanning for entries past the last synchronized time. To reduce the number
	 * of required SVN API calls, this is done in a paged way up to a set number of entries every time.
	 *
	 * @return Whether all entries were fully synchronized. If false, further incremental runs of this method are
	 * required to synchronize the whole SVN log.
	 */
	private boolean synchronizeLogEntries() throws RepositoryException, StorageException {

		// Treat a missing last-synced timestamp as 0, so the scan starts at 1 and an initial sync
		// is one whose scan start is at most 1. Each later run starts one millisecond after the
		// newest persisted entry.
		long scanFromTimestamp = logCacheIndex.getLastSyncedTimestamp().orElse(0L) + 1;
		boolean isInitialSync = scanFromTimestamp <= 1;
		// The first run fetches only two entries so that it stays cheap and finishes quickly.
		// Every later run pages through up to LOG_QUERY_SIZE entries.
		int logQuerySize = isInitialSync ? 2 : LOG_QUERY_SIZE;

		List<SvnChangeEntry> logEntries = repositoryView.getNextLogEntries(scanFromTimestamp, startTimestamp,
				logQuerySize);

		/*
		 * In case of an initial sync, the provided startTimestamp might lie before the first commit, resulting in an
		 * empty result.
		 */
		if (logEntries.isEmpty() && isInitialSync) {
			// Falls back to the first commit after the start revision, so that a window start
			// earlier than the repository still yields entries.
			logEntries = getFirstLogEntries(logQuerySize);
		}

		if (logEntries.isEmpty()) {
			// no new log entries => further synchronization run not necessary
			return true;
		}

		/*
		 * Precompute the merge-parent inputs of each entry, so the commit-tree expansion does not need to query them.
		 */
		for (SvnChangeEntry entry : logEntries) {
			precomputeMergeParentInputs(entry);
		}

		/*
		 * Commit all results first and then update the last synced timestamp to avoid holes (i.e. lost entries for
		 * commits with the same timestamp during the synchronization) caused by interrupting committing the sync result
		 * to the index.
		 */
		logCacheIndex.persistChangeEntries(logEntries);
		// The new last-synced timestamp never goes below the scan start, so it cannot move
		// backwards. With a scan start of 1001 and entry timestamps 1500 and 1700, it becomes
		// 1700.
		long nextLastSyncedTimestamp = Math.max(scanFromTimestamp,
				logEntries.stream().mapToLong(SvnChangeEntry::getTimestamp).max().orElse(scanFromTimestamp));
		logCacheIndex.updateLastSyncedTimestamp(nextLastSyncedTimestamp);

		// A full page (for example 100 of 100) means more entries may be waiting, so return false
		// and ask for another run. A short page means the log is fully mirrored.
		return logEntries.size() < logQuerySize;
	}

	/** Invoked when no log entries could be fetched from the beginning of the time window. */
	private List<SvnChangeEntry> getFirstLogEntries(int maxLogSize) throws RepositoryException {
		try {
			long startRevision = SVNUtils.updateStartRevisionIfTooLate(repository, startTimestamp);
			Optional<SVNLogEntry> firstLogEntryByRevision = SVNUtils.getFirstLogEntry(repository, startRevision);
			if (firstLogEntryByRevision.isEmpty()) {
				return Collections.emptyList();
			}
			// The same timestamp is passed as both scan start and window start, so the query
			// begins exactly at that first commit.
			long timestamp = firstLogEntryByRevision.get().getDate().getTime();
			return repositoryView.getNextLogEntries(timestamp, timestamp, maxLogSize);
		} catch (SVNException e) {
			throw new RepositoryException(
					"Failed to check if specified revision window contains path suffix and move it if not.", e);
		}
	}

	/**
	 * Pre-computes per branch the static inputs of the merge-parent resolution for the given entry (see {@link
	 * SvnChangeEntry.SvnMergeParentInputs}). This is all the merge-info querying the SVN server does, so the commit-tree
	 * expansion itself never needs the server.
	 */
	private void precomputeMergeParentInputs(SvnChangeEntry logEntry) throws RepositoryException {
		Set<String> branchNames = CollectionUtils.unionSet(
				logEntry.getBranchNames(),
				CollectionUtils.mapWithException(logEntry.getPaths(), path -> splitToBranchNameAndPath(path).getFirst()));
		// The default branch always gets inputs, because fillCommitTreeFromCachedEntries may add
		// it to an entry that does not touch it.
		branchNames.add(getDefaultBranchName());
		for (String branchName : branchNames) {
			logEntry.setMergeParentInputs(branchName, computeMergeParentInputs(logEntry, branchName));
		}
	}

	private SvnChangeEntry.SvnMergeParentInputs computeMergeParentInputs(SvnChangeEntry logEntry, String branchName)
			throws RepositoryException {
		String workingCopyPath = SVNUtils.trimSlashes(buildBranchAwarePath("", branchName));
		// Merge info is queried only when this revision modified the branch root directory itself.
		// Otherwise only the existence of the directory in the previous revision is recorded.
		if (isBranchingEnabled() && logEntry.getRootRepoModifiedDirectories().contains(workingCopyPath)) {
			/*
			 * This revision performed modifications on the current branch. We thus try to catch any merges by
			 * obtaining the current and the previous merge infos.
			 */
			SVNDiffClient diffClient = repositoryView.getClientManager().getDiffClient();
			try {
				SVNURL path = repository.getLocation().appendPath(workingCopyPath, false);
				Map<SVNURL, SVNMergeRangeList> currentMergeInfos = diffClient.doGetMergedMergeInfo(path,
						SVNRevision.create(logEntry.getRevision()));
				// Null merge info at this revision means there are no merge sources, so previous
				// merge info is not needed.
				if (currentMergeInfos == null) {
					return new SvnChangeEntry.SvnMergeParentInputs(false, Map.of(), Map.of());
				}
				Map<SVNURL, SVNMergeRangeList> previousMergeInfos = getOldMergeInfos(logEntry, diffClient, path);
				return new SvnChangeEntry.SvnMergeParentInputs(false, reduceMergeInfos(currentMergeInfos),
						reduceMergeInfos(previousMergeInfos));
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		}

		/*
		 * Record whether the branch directory existed in the previous revision.
		 */
		boolean parentDirectoryExisted = SVNUtils.directoryExists(workingCopyPath, logEntry.getRevision() - 1,
				repository);
		return new SvnChangeEntry.SvnMergeParentInputs(parentDirectoryExisted, Map.of(), Map.of());
	}

	/**
	 * Reduces merge-info data to the highest affected revision per branch so they can be persisted. Only the highest
	 * revision is relevant later on (see {@link #processMergeInfosAndUpdateParentRevisions}), not the ranges itself.
	 */
	private static Map<String, Long> reduceMergeInfos(Map<SVNURL, SVNMergeRangeList> mergeInfos) {
		Map<String, Long> result = new HashMap<>();
		for (Map.Entry<SVNURL, SVNMergeRangeList> entry : mergeInfos.entrySet()) {
			// Keys are decoded URLs so that they match the prefix stripping in
			// computeMergeBranchName.
			result.put(entry.getKey().toDecodedString(), getMaxRevision(entry.getValue()));
		}
		return result;
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		try {
			Iterator<SvnChangeEntry> mergedEntries = loadUnprocessedEntries(commitTree);
			return fillCommitTreeFromCachedEntries(commitTree, mergedEntries);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Loads, merges and sorts per-repository-root all entries that were not yet processed.
	 *
	 * <p>
	 * The root for each commit is determined by looking at all contained revisions. Therefore, the last processed
	 * revision has to be tracked for each root.
	 *
	 * <p>
	 * The entries of all roots are merged by their timestamp in ascending order.
	 */
	private @NonNull Iterator<SvnChangeEntry> loadUnprocessedEntries(IChangeRetrieverCommitTree commitTree)
			throws StorageException {
		// Composite revisions are split into a revision number and a repository root. Keep the
		// highest revision per root, because one root can appear on many branch nodes and
		// duplicate keys are merged with Long::max.
		Map<String, Long> latestProcessedRevisionByRepositoryRoot = commitTree.getAllNodes().stream()
				.map(ICommitTreeNode::getRevision).map(CommitTreeRevision::getRevision)
				.map(SvnChangeEntry::parseCompositeRevision).collect(Collectors
						.toMap(ImmutablePair::getSecond, ImmutablePair::getFirst, Long::max));

		Set<String> allRepositoryRoots = logCacheIndex.getPersistedRepositoryRoots();
		List<List<SvnChangeEntry>> allEntries = new ArrayList<>(allRepositoryRoots.size());
		for (String repositoryRoot : allRepositoryRoots) {
			// Roots that have no node in the tree yet start from revision 1.
			long startRevision = latestProcessedRevisionByRepositoryRoot.getOrDefault(repositoryRoot, 0L) + 1;
			allEntries.add(logCacheIndex.getPersistedEntries(repositoryRoot, startRevision));
		}

		// Each per-root list is assumed to be ordered by timestamp already. Merging them gives one
		// stream with timestamps ascending across all roots, which the end-timestamp break in
		// fillCommitTreeFromCachedEntries relies on.
		return CollectionUtils.sortedIterator(Comparator.comparing(SvnChangeEntry::getTimestamp), allEntries);
	}

	/**
	 * Builds the nodes from all unprocessed cached entries and adds them to the commit tree. The merged entries are
	 * consumed in a single pass (see {@link #loadUnprocessedEntries}).
	 */
	private CommitTreeExpansionResult fillCommitTreeFromCachedEntries(IChangeRetrieverCommitTree commitTree,
																	  Iterator<SvnChangeEntry> entries) throws RepositoryException {
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		while (entries.hasNext()) {
			SvnChangeEntry logEntry = entries.next();

			// The entries arrive in ascending timestamp order, so the first one past the end
			// timestamp also ends every later one, and the loop can stop.
			if (logEntry.getTimestamp() > endTimestamp) {
				break;
			}
			// The revision is narrowed to int because the region set holds int positions.
			// Revisions beyond the int range would wrap around and fail to match.
			if (ignoredRevisions.contains((int) logEntry.getRevision())) {
				continue;
			}

			Set<String> branchNames = CollectionUtils.unionSet(
					logEntry.getBranchNames(),
					CollectionUtils.mapWithException(logEntry.getPaths(), path -> splitToBranchNameAndPath(path).getFirst()));

			// The default branch is added only while the tree is still empty, so that it exists as
			// the root branch for later revisions.
			if (commitTree.isEmpty() && shouldIncludeDefaultBranch(branchNames)) {
				branchNames.add(getDefaultBranchName());
			}

			for (String branchName : branchNames) {
				buildCommitTreeNode(commitTree, logEntry, branchName).ifPresent(addedNodes::add);
			}
		}
		return CommitTreeExpansionResult.of(addedNodes);
	}

	private boolean shouldIncludeDefaultBranch(Set<String> branchNames) {
		// add trunk explicitly, if it was not included in the latest revision of this repository, but we still need trunk
		// as root branch in later revisions (for example if it didn't change in the current revision and only the externals did).
		/* However, if default branch is not included, due to exclude / include filters we should not add it as it would trigger the
		 * expensive crawl of the repository anyway. */
		return isBranchNameIncludedOrDefaultBranch(getDefaultBranchName()) && !branchNames.contains(getDefaultBranchName());
	}

	/**
	 * Creates the tree node for the given revision on the given branch and adds it to the tree or does nothing for
	 * existing nodes. It links the node to its parents as described in the {@link #expandCommitTreeNodes} doc.
	 */
	private Optional<ICommitTreeNode> buildCommitTreeNode(IChangeRetrieverCommitTree commitTree, SvnChangeEntry logEntry,
														  String branchName) throws RepositoryException {
		CommitTreeRevision revision = new CommitTreeRevision(logEntry.getCompositeRevision(), branchName);
		if (commitTree.nodeExists(revision)) {
			return Optional.empty();
		}

		// The list is copied into a mutable list because addMergeParents may clear it or append to
		// it.
		List<CommitTreeRevision> parentRevisions = new ArrayList<>(determineParentRevisions(logEntry, branchName,
				commitTree));

		addMergeParents(parentRevisions, logEntry, branchName, commitTree);

		// Only parents on the same remote are compared, because revision numbers from different
		// repository roots are not ordered against each other.
		logYoungerParents(revision, parentRevisions);

		return Optional.of(
				commitTree.addNode(
						IChangeRetrieverCommitTree.NodeData.of(revision, logEntry.getTimestamp(), parentRevisions),
						LOGGER::warn));
	}

	/**
	 * Logs an error for each parent revision that is younger than the given revision on the same remote.
	 */
	private static void logYoungerParents(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
		Pair<String, Long> childRev = splitRemoteAndRevision(revision);
		parentRevisions.stream()
				.filter(parentRev -> {
					Pair<String, Long> rev = splitRemoteAndRevision(parentRev);
					boolean remotesMatch = rev.getFirst().equals(childRev.getFirst());
					return remotesMatch && rev.getSecond() > childRev.getSecond();
				}).forEach(youngerParent -> LOGGER.error(
						"Added younger parent {} for revision {} to commit tree.", youngerParent,
						revision
				));
	}

	private static Pair<String, Long> splitRemoteAndRevision(CommitTreeRevision commitTreeRevision) {
		String revision = commitTreeRevision.getRevision();

		// A composite revision has the form "number@root". A revision without "@" gets an empty
		// remote.
		if (revision.contains("@")) {
			String[] split = revision.split("@", 2);
			return new Pair<>(split[1], Long.parseLong(split[0]));
		} else {
			return new Pair<>("", Long.parseLong(revision));
		}
	}

	/** Determines parent revisions of the given entry and branch (see {@link #expandCommitTreeNodes} doc). */
	private List<CommitTreeRevision> determineParentRevisions(SvnChangeEntry logEntry, String branchName,
															  ICommitTree commitTree) throws RepositoryException {
		/*
		 * Track if there was at least one entry which did not add a copied path
		 */
		Set<String> originBranchNames = new HashSet<>();
		Set<Long> originTimestamps = new HashSet<>();
		boolean hadEntriesWithoutOrigin = false;

		if (isBranchingEnabled()) {
			for (SvnChangeEntry.SvnChangeInfo entry : logEntry.getAffectedPaths().getSecondList()) {
				if (entry.originPath() != null) {
					originTimestamps.add(entry.originTimestamp());
					originBranchNames
							.add(splitToBranchNameAndPath(entry.originPath().toStringAsMigrationFrontier()).getFirst());
				} else if (entry.changeType() != ERepositoryChangeType.DELETE) {
					// a non-deleting change without origin, so this is not a pure copy
					hadEntriesWithoutOrigin = true;
				}
			}

			addOriginBranchNamesFromModifiedDirectories(logEntry, originBranchNames);
		}

		// A pure branch creation means every non-delete change was copied, all copies came from a
		// single other branch, and at least one copy timestamp exists. The parent is then the
		// origin branch at the latest copy time, not the previous node of this branch.
		if (isBranchingEnabled() && !hadEntriesWithoutOrigin && originBranchNames.size() == 1
				&& !originBranchNames.contains(branchName) && !originTimestamps.isEmpty()) {
			// This is a pure branch! No need to look at latest contained revision for current branch!
			return resolveOriginRevision(CollectionUtils.getAny(originBranchNames),
					originTimestamps.stream().mapToLong(Long::longValue).max().orElseThrow(), commitTree);
		}

		/*
		 * Check if parent is on same branch
		 */
		Optional<String> latestContained = commitTree.getLatestContainedRevisionForBranch(branchName);
		// The previous node on the same branch takes priority over any origin branch.
		if (latestContained.isPresent()) {
			return Collections.singletonList(new CommitTreeRevision(latestContained.get(), branchName));
		}

		/*
		 * Check if parent is on source branch
		 */
		for (String originBranchName : originBranchNames) {
			latestContained = commitTree.getLatestContainedRevisionForBranch(originBranchName);
			if (latestContained.isPresent()) {
				return Collections.singletonList(new CommitTreeRevision(latestContained.get(), originBranchName));
			}
		}

		return Collections.emptyList();
	}

	private void addOriginBranchNamesFromModifiedDirectories(SvnChangeEntry logEntry, Set<String> originBranchNames) {
		for (String directory : logEntry.getRootRepoModifiedDirectories()) {
			if ("trunk".equals(directory)) {
				originBranchNames.add("trunk");
			} else if (directory.startsWith(branchesDirectory + SEPARATOR)) {
				String branchNameFromDirectory = StringUtils.stripPrefix(directory, branchesDirectory + SEPARATOR);
				// Only direct children of the branches directory count as branch roots. Deeper
				// modified directories are skipped.
				if (!branchNameFromDirectory.contains(SEPARATOR)) {
					originBranchNames.add(branchNameFromDirectory);
				}
			}
		}
	}

	/**
	 * This method checks if the resolved revision for the given timestamp lies within timeframe to be considered for
	 * solmerio.
	 *
	 * @param originBranchName Branch on which the parent will be searched
	 * @param originTimestamp  The timestamp at which copy took place (and thus, from which parent was added)
	 * @return List of parent revisions, if timestamp lies within considered timeframe, otherwise an empty list
	 */
	private List<CommitTreeRevision> resolveOriginRevision(String originBranchName, long originTimestamp,
														   ICommitTree commitTree) {
		Optional<String> originRevision = Optional.empty();
		// A copy made before the window start has no node in the tree, so no parent is resolved
		// and the node becomes a root.
		if (originTimestamp >= startTimestamp) {
			originRevision = commitTree.resolveLatestRevisionBefore(originBranchName, originTimestamp);
		}

		return originRevision
				.map(s -> Collections.singletonList(new CommitTreeRevision(s, originBranchName)))
				.orElse(Collections.emptyList());
	}

	/**
	 * Adds second parents if the node represents a merge. If there are no parents or the parent directory did not exist
	 * before, then nothing will be done. See {@link #expandCommitTreeNodes} doc for details.
	 *
	 * @param parentRevisions the current parents that are going to be persisted in the commit tree
	 * @param logEntry        the entry to resolve parents for
	 * @param branchName      the current branch of the entry
	 * @param commitTree      the partial commit tree to search for any parents that might be missing
	 */
	private void addMergeParents(List<CommitTreeRevision> parentRevisions, SvnChangeEntry logEntry, String branchName,
								 ICommitTree commitTree) throws RepositoryException {
		// A node with no regular parent also gets no merge parents.
		if (parentRevisions.isEmpty()) {
			return;
		}
		SvnChangeEntry.SvnMergeParentInputs inputs = logEntry.getMergeParentInputs(branchName);
		// Entries without precomputed inputs, which precomputeMergeParentInputs never left out for
		// its branches, are left with their regular parents.
		if (inputs == null) {
			// no merge-parent inputs for this branch: do nothing
			return;
		}
		String workingCopyPath = SVNUtils.trimSlashes(buildBranchAwarePath("", branchName));
		if (isBranchingEnabled() && logEntry.getRootRepoModifiedDirectories()
				.contains(workingCopyPath)) {
			// This revision performed modifications on the current branch. We thus try to catch any merges.
			// Check if we have to consider additional parents for this commit because a merge happened.
			processMergeInfosAndUpdateParentRevisions(inputs.currentMergeInfo(), inputs.previousMergeInfo(),
					branchName,
					parentRevisions, commitTree, logEntry);
			return;
		}
		// The node has parents only from other branches. If the branch directory already existed
		// and this branch already has a node, that node replaces all other parents.
		if (!CollectionUtils.map(parentRevisions, CommitTreeRevision::getBranchName).contains(branchName)) {
			// Nothing to do if the branch directory did not exist before.
			if (!inputs.parentDirectoryExisted()) {
				return;
			}
			Optional<String> latestContained = commitTree.getLatestContainedRevisionForBranch(branchName);
			if (latestContained.isEmpty()) {
				return;
			}
			CommitTreeRevision latestContainedRevision = new CommitTreeRevision(latestContained.get(), branchName);
			parentRevisions.clear();
			parentRevisions.add(latestContainedRevision);
		}
	}

	/**
	 * Adds, for each merge source whose merged revisions grew, the latest merged revision contained in the commit tree
	 * as an additional parent.
	 */
	private void processMergeInfosAndUpdateParentRevisions(Map<String, Long> mergeInfos,
														   Map<String, Long> oldMergeInfos,
														   String branchName, List<CommitTreeRevision> parentRevisions, ICommitTree commitTree,
														   SvnChangeEntry logEntry) throws RepositoryException {
		for (Map.Entry<String, Long> mergeInfo : mergeInfos.entrySet()) {
			String url = mergeInfo.getKey();
			long currentMaxValue = mergeInfo.getValue();
			long oldMaxValue = oldMergeInfos.getOrDefault(url, 0L);
			// Only sources whose highest merged revision grew since the previous revision count as
			// newly merged. A source seen for the first time is compared against 0.
			if (currentMaxValue <= oldMaxValue) {
				continue;
			}
			/*
			 * There is no guarantee that the url maps to any branch of this connector. We use the range end as a guide
			 * and search downwards for the first revision contained in the commit tree as merge source.
			 */
			Optional<String> mergeBranchName = computeMergeBranchName(url, logEntry, branchName);
			// A merge from the same branch is never recorded as a merge parent.
			if (!mergeBranchName.isEmpty() && !branchName.equals(mergeBranchName.get())) {
				// Search downwards from the highest merged revision to just above the old maximum,
				// and take the first revision that exists as a node on the source branch. Example:
				// with old 40 and current 45, try 45, 44 and so on down to 41.
				for (long svnRevision = currentMaxValue; svnRevision > oldMaxValue; svnRevision--) {
					CommitTreeRevision commitTreeRevision = new CommitTreeRevision(
							resolveMainRepositoryRevisionFromCache(svnRevision),
							mergeBranchName.get());
					if (commitTree.nodeExists(commitTreeRevision)) {
						parentRevisions.add(commitTreeRevision);
						break;
					}
				}
			}
		}
	}

	/**
	 * Resolves a raw SVN revision to its composite form using the stored main repository root.
	 */
	private String resolveMainRepositoryRevisionFromCache(long svnRevision) throws RepositoryException {
		try {
			return SvnChangeEntry.createCompositeRevision(svnRevision, logCacheIndex.getMainRepositoryRoot());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private Optional<String> computeMergeBranchName(String decodedUrlWithPath, SvnChangeEntry logEntry,
													String branchName) throws RepositoryException {
		String decodedLocation = repository.getLocation().toDecodedString();
		// The trailing separator lets a bare branch URL such as ".../branches/x" still split into
		// a branch name with an empty path.
		String relativePath = StringUtils.stripPrefix(decodedUrlWithPath, decodedLocation + SEPARATOR) + SEPARATOR;
		LOGGER.trace("Stripping repository url prefix '{}' from path '{}' resulted in '{}'.",
				decodedLocation, decodedUrlWithPath, relativePath);

		if (isNotBranchRelevantPath(relativePath)) {
			LOGGER.debug(
					"Ignoring merge source '{}' on branch {} in revision {}, as it is not a branch of this connector.",
					decodedUrlWithPath, branchName, logEntry.getRevision());
			return Optional.empty();
		}
		return Optional.of(splitToBranchNameAndPath(relativePath).getFirst());
	}

	/**
	 * Returns the old merge infos at a point in time before the given log entry.
	 */
	private static Map<SVNURL, SVNMergeRangeList> getOldMergeInfos(SvnChangeEntry logEntry, SVNDiffClient diffClient,
																   SVNURL path) {
		Map<SVNURL, SVNMergeRangeList> oldMergeInfos = null;
		try {
			// A failure at the previous revision is treated like missing merge info, so every
			// current source looks newly merged.
			oldMergeInfos = diffClient.doGetMergedMergeInfo(path, SVNRevision.create(logEntry.getRevision() - 1));
		} catch (SVNException ignored) {
		}

		// can be null if the parent doesn't exist anymore
		if (oldMergeInfos == null) {
			return new HashMap<>();
		}
		return oldMergeInfos;
	}

	/**
	 * Determines the latest revision in the given merge range list.
	 */
	private static long getMaxRevision(SVNMergeRangeList mergeRangeList) {
		if (mergeRangeList == null) {
			return 0;
		}
		// Ranges are reduced to their highest end revision. A null or empty list counts as 0,
		// which is "nothing merged".
		return mergeRangeList.getRangesAsList().stream().mapToLong(SVNMergeRange::getEndRevision).max().orElse(0);
	}

	@Override
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) throws StorageException {
		commitTree.setLiveBranchNames(logCacheIndex.getLiveBranches());
	}

	/**
	 * Determines the default branch and all included branches under the {@link #branchesDirectory} in the end revision
	 * of the window.
	 */
	private Set<String> loadLiveBranches() throws RepositoryException {
		Set<String> allBranches = new HashSet<>();

		allBranches.add(getDefaultBranchName());

		if (isBranchingEnabled()) {
			try {
				// Only add branches that are included.
				allBranches.addAll(CollectionUtils.filter(determineBranchesOnEndRevisionOrHead(),
						this::isBranchNameIncluded));
			} catch (SVNException e) {
				throw new RepositoryException(e);
			}
		}

		return allBranches;
	}

	private List<String> determineBranchesOnEndRevisionOrHead() throws SVNException, RepositoryException {
		List<String> branches = new ArrayList<>();
		// Trunk is listed as a branch unless it is explicitly excluded, even if it was not found
		// in the repository.
		if (!getCodePatternSupport().isExplicitlyExcluded("trunk")) {
			branches.add("trunk");
		}

		long endRevision = SVNUtils.getEndRevision(repository, endTimestamp);
		try {
			// Failures are retried with a warning. A final failure is rethrown so that
			// verifyRepositoryUrlExistsAtRevision can report a missing URL before the generic
			// wrapper is thrown.
			SVNUtils.runWithRetry(() -> {
				List<SVNDirEntry> entries = new ArrayList<>();
				repository.getDir(branchesDirectory, endRevision, null, 1, entries);
				branches.addAll(
						CollectionUtils.filterAndMap(entries, entry -> entry.getKind() == SVNNodeKind.DIR,
								SVNDirEntry::getName));
			}, warningException -> LOGGER.warn("Failed to retrieve branches! Retrying.", warningException),
					(SVNException e) -> {
						throw e;
					});
			return branches;
		} catch (SVNException e) {
			SVNUtils.verifyRepositoryUrlExistsAtRevision(repository, endRevision, e);
			throw new RepositoryException(e);
		}
	}

	@Override
	public String getLocationDescription() {
		return SVNUtils.getSVNRepositoryLocation(repository);
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, long revisionTimestamp,
											CommitTreeRevision parentRevision) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());
		// Returns null rather than throwing when the entry is not in the log cache.
		if (logEntry == null) {
			LOGGER.error("Could not find SvnChangeEntry for revision {}.", revision);
			return null;
		}
		RepositoryChangeSet changeSet = createChangeSet(revision, logEntry);

		PairList<String, SvnChangeEntry.SvnChangeInfo> affectedPaths = logEntry.getAffectedPaths();
		for (int i = 0; i < affectedPaths.size(); i++) {
			Pair<String, String> branchNameAndPath = splitToBranchNameAndPath(affectedPaths.getFirst(i));
			/*
			 * If branching is enabled, the changes are not added to the change sets of the branches other than the
			 * requested one - even if there were modifications to those other branches in the same revision.
			 */
			if (!isBranchingEnabled() || branchNameAndPath.getFirst().equals(revision.getBranchName())) {
				String path = branchNameAndPath.getSecond();
				insertChangeInfo(path, affectedPaths.getSecond(i), changeSet);
			}
		}
		return changeSet;
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	private RepositoryChangeSet createChangeSet(CommitTreeRevision revision, SvnChangeEntry logEntry) {
		return new RepositoryChangeSet(revision.getRevision(), revision.getBranchName(), logEntry.getTimestamp(),
				logEntry.getAuthor(), logEntry.getMessage(), getCodePatternSupport(), startTimestamp);
	}

	private void insertChangeInfo(String path, SvnChangeEntry.SvnChangeInfo changeInfo, RepositoryChangeSet changeSet)
			throws RepositoryException {
		if (changeInfo.originPath() == null) {
			changeSet.addChange(path, changeInfo.changeType());
			return;
		}

		Pair<String, String> originBranchNameAndPath = splitToBranchNameAndPath(
				changeInfo.originPath().toStringAsMigrationFrontier());
		String originPath = originBranchNameAndPath.getSecond();
		/* A change with an origin path always has an origin timestamp */
		CommitDescriptor originCommit = new CommitDescriptor(originBranchNameAndPath.getFirst(),
				Objects.requireNonNull(changeInfo.originTimestamp()));
		changeSet.addChange(path, changeInfo.changeType(), originPath, originCommit);
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = repositoryView.crawl(buildBranchAwarePath("", revision.getBranchName()),
				revision.getRevision());

		return new HashSet<>(
				CollectionUtils.mapWithException(paths, path -> splitToBranchNameAndPath(path).getSecond()));
	}

	@Override
	public IStreamWithException<byte @Nullable [], RepositoryException> getContent(List<String> paths,
																				   CommitTreeRevision revision,
																				   CommitDescriptor commit)
			throws RepositoryException {
		List<String> branchAwarePaths = CollectionUtils.map(paths,
				path -> buildBranchAwarePath(path, revision.getBranchName()));
		LOGGER.debug("Retrieving content for paths:\n{}", () -> String.join("\n", branchAwarePaths));

		return IStreamWithException.wrap(repositoryView.getContent(branchAwarePaths, revision.getRevision()).stream())
				.withException(RepositoryException.class);
	}

	/**
	 * Returns the path for the given path on the given branch. This will add a sub-directory if multiple branches are
	 * enabled.
	 */
	private String buildBranchAwarePath(String path, String branchName) {
		if (!isBranchingEnabled()) {
			return path;
		}
		if ("trunk".equals(branchName)) {
			// Trunk is located directly below the repository root.
			return "trunk" + SEPARATOR + path;
		}
		return branchesDirectory + SEPARATOR + branchName + SEPARATOR + path;
	}

	/**
	 * Splits the given path into its branch name and the rest of that path by looking at the first path segments. The
	 * following inputs are supported:
	 * <ul>
	 * <li>{@code trunk/foo/bar} => trunk / foo/bar
	 * <li>{@code branches/branch-name/foo/bar} => branch-name / foo/bar
	 * </ul>
	 * <p>
	 * If branching is disabled, the default branch name is returned for any path.
	 */
	private Pair<String, String> splitToBranchNameAndPath(String path) throws RepositoryException {
		return splitToBranchNameAndPath(path, isBranchingEnabled(), getDefaultBranchName(), branchesDirectory);
	}

	/**
	 * Identical to {@link #splitToBranchNameAndPath(String)} but with explicit parameters for supporting unit testing
	 * without needing to construct an actual branch-enabled repository.
	 */
	@VisibleForTesting
	/* package */ static Pair<String, String> splitToBranchNameAndPath(String path, boolean branchingEnabled,
																	   String defaultBranchName, String branchesDirectory) throws RepositoryException {
		LOGGER.traceEntry(null, path, branchingEnabled, defaultBranchName, branchesDirectory);
		if (!branchingEnabled) {
			return LOGGER.traceExit(new Pair<>(defaultBranchName, path));
		}

		int index = path.indexOf(SEPARATOR);
		// A path with no separator, such as "trunk" alone, is rejected, because only "trunk/"
		// matches trunk.
		if (index < 0) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException("Invalid branching path (missing separator): "
					+ path));
		}

		/*
		 * If branching is enabled, the path has to start with either trunk or the branches directory plus the branch
		 * name.
		 */
		String trunkPrefix = "trunk" + SEPARATOR;
		if (path.startsWith(trunkPrefix)) {
			return LOGGER.traceExit(new Pair<>("trunk", path.substring(trunkPrefix.length())));
		}
		String branchesPrefix = branchesDirectory + SEPARATOR;
		if (!path.startsWith(branchesPrefix)) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(
					String.format("Invalid branching path (must start with %2$s or %3$s): %1$s", path, "trunk",
							branchesDirectory)));
		}

		// The search starts one character past the prefix so the branch name is never empty.
		// "branches/x" with no trailing separator yields branch "x" and an empty path.
		int endOfBranchNameIndex = path.indexOf(SEPARATOR, branchesPrefix.length() + 1);
		if (endOfBranchNameIndex < 0) {
			return LOGGER.traceExit(new Pair<>(path.substring(branchesPrefix.length()), ""));
		}
		return LOGGER.traceExit(new Pair<>(
				path.substring(branchesPrefix.length(), endOfBranchNameIndex),
				path.substring(endOfBranchNameIndex + 1)));
	}

	/** Returns whether the given path is to be included according to the configured include / exclude patterns. */
	private boolean isPathIncluded(String path) throws RepositoryException {
		if (!isBranchingEnabled()) {
			return isIncluded(path);
		}

		if (isNotBranchRelevantPath(path)) {
			return false;
		}

		Pair<String, String> parts = splitToBranchNameAndPath(path);
		return isBranchNameIncludedOrDefaultBranch(parts.getFirst()) && isIncluded(parts.getSecond());
	}

	/**
	 * Returns whether the given path have any chance of being included according to the configured include / exclude
	 * patterns.
	 */
	private boolean canSubPathsBeIncluded(String path) {
		if (!isBranchingEnabled()) {
			return getCodePatternSupport().canSubPathsBeIncluded(path);
		}

		// Top-level entries such as "trunk" or the branches directory itself must be crawled
		// further to reach the branches below them.
		if (!path.contains(SEPARATOR)) {
			return true;
		}

		if (isNotBranchRelevantPath(path)) {
			return false;
		}

		try {
			Pair<String, String> parts = splitToBranchNameAndPath(path);
			return isBranchNameIncludedOrDefaultBranch(parts.getFirst()) && getCodePatternSupport()
					.canSubPathsBeIncluded(parts.getSecond());
		} catch (RepositoryException e) {
			LOGGER.debug("Obtained invalid path which we do not crawl deeper: {}.", path, e);
			return false;
		}
	}

	/** Returns whether the path is neither below trunk nor below the branches directory. */
	private boolean isNotBranchRelevantPath(String path) {
		return !path.startsWith("trunk" + SEPARATOR) && !path.startsWith(branchesDirectory + SEPARATOR);
	}

	@Override
	public void close() throws RepositoryException {
		try {
			repositoryView.close();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}

		repository.closeSession();
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision) throws RepositoryException {
		SvnChangeEntry logEntry = repositoryView.getLogEntry(revision.getRevision());

		// A null entry here throws a NullPointerException.
		return new CommitInformation(logEntry.getAuthor(), null, logEntry.getMessage());
	}

	@Override
	public boolean shouldCacheContent() {
		return true;
	}

	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		return SVNUtils.getSVNRepositoryLocation(repository) + revision.toString();
	}

	/**
	 * Find all revisions that were merged for the given commit tree revision.
	 */
	public Set<String> getMergedRevisions(ICommitTreeNode commitTreeNode) throws RepositoryException {
		// The repository-root part of the composite revision is ignored, and only the number is
		// used for the log query.
		Long mergeRevision = SvnChangeEntry.parseCompositeRevision(commitTreeNode.getRevision().getRevision()).getFirst();
		Set<String> mergedRevisions = new HashSet<>();
		try {
			repository.log(null, mergeRevision, mergeRevision, false, false, 0, true, null,
					svnLogEntry -> {
						String newRevision = String.valueOf(svnLogEntry.getRevision());
						// Only the revisions merged into mergeRevision are collected. The revision
						// itself and -1 are skipped.
						if (newRevision.equals(mergeRevision.toString()) || newRevision.equals("-1")) {
							// the merge revision itself or an invalid revision
							// not interesting to add this.
							return;
						}
						mergedRevisions.add(newRevision);
					});
		} catch (SVNException svnException) {
			throw new RepositoryException(svnException);
		}

		return mergedRevisions;
	}

	/**
	 * Returns the SVN revision for the last log entry on the default branch or <code>null</code> if there is no such
	 * revision.
	 */
	public String getLatestRevisionForDefaultBranch() throws SVNException, RepositoryException {
		List<SVNLogEntry> latest = SVNUtils.getLatestLogEntries(getBranchPath(), repository, 1);
		if (latest.isEmpty()) {
			return null;
		}
		return Long.toString(latest.getFirst().getRevision());
	}

	@Override
	public boolean fileExistsAfterForkMerge(UniformPath path, CommitTreeRevision revision, @NonNull EChangeEntryOrigin changeOrigin,
											ERepositoryChangeType changeType) {
		if (changeOrigin != EChangeEntryOrigin.MULTI_REPOSITORY_FORK_TURNED_MERGE ||
				changeType != ERepositoryChangeType.ADD) {
			// only added files of a fork turned merge need to be checked
			return true;
		}
		// Check if the file exists in the given revision on SVN.
		return SVNUtils.fileExists(path.getPathSegmentsString(),
				SvnChangeEntry.parseCompositeRevision(revision.getRevision()).getFirst(), repository);
	}

	/**
	 * Returns the URI of the default branch or an empty string if it does not exist.
	 */
	private String getBranchPath() throws RepositoryException {
		String defaultBranchName = getDefaultBranchName();
		// With branching enabled, the default branch URI is returned without checking that it
		// exists.
		if (baseParameters.isBranchingEnabled()) {
			return SVNUtils
					.createBranchUri(repository.getLocation().toDecodedString(), branchesDirectory, defaultBranchName);
		}

		Set<String> firstLevelDirs = new HashSet<>(repositoryView.listDirectories(""));
		if ("trunk".equals(defaultBranchName)) {
			if (firstLevelDirs.contains("trunk")) {
				return SVNUtils
						.createBranchUri(repository.getLocation().toDecodedString(), branchesDirectory,
								defaultBranchName);
			}
			return "";
		}

		// check if branch exists in branch directory if branching is disabled.
		if (!firstLevelDirs.contains(branchesDirectory)) {
			return "";
		}
		Set<String> branches = new HashSet<>(repositoryView.listDirectories(branchesDirectory));
		if (branches.contains(defaultBranchName)) {
			return SVNUtils
					.createBranchUri(repository.getLocation().toDecodedString(), branchesDirectory,
							defaultBranchName);
		}
		return "";
	}

	/**
	 * Defines the state of a repository as a map from the repository roots to the hashes of their revision
	 * information.
	 */
	@IndexValueClass
	private record SvnRepositoryState(Map<String, Integer> revisionHashes) implements IRepositoryState {

	}

}
