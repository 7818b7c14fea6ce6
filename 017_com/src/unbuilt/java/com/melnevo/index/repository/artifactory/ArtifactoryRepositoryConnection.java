package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifact_store.artifactory.SimpleArtifactoryClient;

import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.repository.artifactory.SimpleArtifactoryClient.ItemData;

/**
 * Repository connection for Artifactory. Archives found on Artifactory are grouped into revisions and tracked in the
 * archive index; their content is downloaded when a revision is first crawled or compared to its parent.
 */
public class ArtifactoryRepositoryConnection extends RepositoryConnectionBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	private final ArtifactoryRepositoryInfo repositoryInfo;
	private final long startTimestamp;
	private final long endTimestamp;

	/** The analysis states in which old uploads are ignored. */
	private static final EnumSet<EAnalysisState> STATES_TO_IGNORE_OLD_UPLOADS = EnumSet.of(EAnalysisState.LIVE_ANALYSIS);

	/** Constructor. */
	protected ArtifactoryRepositoryConnection(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, ArtifactoryRepositoryInfo repositoryInfo)
			throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.repositoryInfo = repositoryInfo;

		// A missing start bound falls back to 0 and a missing end bound to Long.MAX_VALUE, so an
		// unset range admits every timestamp.
		startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 0);
		endTimestamp = getTimestampForDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		return Optional.of(repositoryInfo.getCachedTimestampInterpretation(revision, defaultBranchName));
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return StringUtils.ensureEndsWith(repositoryInfo.getExternalCredentials().uri, "/")
				+ repositoryInfo.repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		Set<CommitTreeRevision> existingRevisions = extractExistingRevisions(commitTree);

		// Only items created after this boundary are requested from Artifactory; it is 0 unless a
		// live analysis ignores old uploads.
		long createdAfterTimestamp = getLowerTimestampBoundaryForChanges();
		SimpleArtifactoryClient client = repositoryInfo.createClient();

		List<ItemData> dataItems = client.findItems(repositoryInfo.repositoryName, repositoryInfo.getNameSearchPatterns(),
				repositoryInfo.getPathSearchPatterns(), createdAfterTimestamp);

		// The initial-import flag is true only when the commit tree has no nodes yet, which is
		// when the default-branch baseline is added.
		SetMap<ArtifactoryRevision, String> pathsByRevision = buildRevisionToPathMap(dataItems,
				existingRevisions.isEmpty());

		// Revisions are added in ascending timestamp order so that each new node finds its
		// predecessor on the branch already in the tree as its parent.
		List<ArtifactoryRevision> artifactoryRevisions = CollectionUtils.sort(pathsByRevision.getKeys(),
				Comparator.comparingLong(ArtifactoryRevision::getTimestamp));

		for (ArtifactoryRevision revision : artifactoryRevisions) {
			Set<String> archivePaths;
			boolean hadUpdate;
			try {
				archivePaths = pathsByRevision.getCollection(revision);
				// The archive index is updated even for known revisions, because the returned
				// update flag is what detects changed artifacts.
				hadUpdate = repositoryInfo.archiveIndex.updateArchivesForRevision(revision, archivePaths);
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
			if (existingRevisions.contains(revision)) {
				// the revision is already known, so only check whether its
				// artifacts were updated and request a rollback if so.
				requestRollbackIfUpdateOccurred(hadUpdate, revision, archivePaths);
				continue;
			}

			commitTree.addNode(revision, revision.getTimestamp(), determineParentRevisions(revision, commitTree));
		}
		return true;
	}

	/**
	 * If a change was detected, require a rollback of the repository as all runs processed after the most recent
	 * existing revision are now unreliable.
	 */
	private static void requestRollbackIfUpdateOccurred(boolean hadUpdate, ArtifactoryRevision revision,
			Set<String> archivePaths) throws RepositoryNeedsRollbackException {
		if (hadUpdate) {
			// The rollback targets one millisecond before the revision, so the changed revision
			// itself is processed again. For example, a revision at 1000 rolls back to 999.
			throw new RepositoryNeedsRollbackException(
					"Artifacts for revision " + revision + " changed after processing:\n"
							+ StringUtils.concat(archivePaths, ", "),
					Collections.singletonMap(revision.getBranchName(), revision.getTimestamp() - 1));
		}
	}

	/** Determine the parents for the given revision */
	private static List<CommitTreeRevision> determineParentRevisions(ArtifactoryRevision revision,
			ICommitTree commitTree) {
		// A revision with no contained predecessor on its branch becomes a root node with no
		// parents.
		List<CommitTreeRevision> parentRevisions = Collections.emptyList();
		// The parent is the latest revision already contained on the same branch.
		String parentRevision = commitTree.getLatestContainedRevisionByBranch().get(revision.getBranchName());
		if (parentRevision == null) {
			return parentRevisions;
		}

		return Collections.singletonList(new CommitTreeRevision(parentRevision, revision.getBranchName()));
	}

	/**
	 * Builds the revision-to-archive-path map. Items are skipped when they lack the path suffix,
	 * have no branch, are on an excluded branch, have no revision, lie outside the start/end range
	 * or are older than the live-analysis boundary.
	 */
	@VisibleForTesting
	/* package */ SetMap<ArtifactoryRevision, String> buildRevisionToPathMap(List<ItemData> dataItems,
			boolean isInitialImport) throws RepositoryException {
		SetMap<ArtifactoryRevision, String> pathsByRevision = new SetMap<>();

		Pair<ArtifactoryRevision, Set<String>> revisionToImportOnDefaultBranch = null;
		long lowerTimestampBoundaryForChanges = getLowerTimestampBoundaryForChanges();
		for (ItemData item : dataItems) {
			String fullPath = item.getFullPath();

			// Check artifact path for suffix. If the suffix is set.
			if (repositoryInfo.hasPathSuffix() && !fullPath.startsWith(repositoryInfo.getPathSuffix())) {
				continue;
			}

			Optional<String> optionalBranchName = repositoryInfo.determineBranchName(fullPath, defaultBranchName);
			if (optionalBranchName.isEmpty()) {
				continue;
			}

			String branchName = optionalBranchName.get();

			if (!isBranchNameIncludedOrDefaultBranch(branchName)) {
				continue;
			}

			Optional<Pair<String, Long>> revisionAndTimestamp = determineRevisionAndTimestamp(repositoryInfo, fullPath,
					item, branchName);

			if (revisionAndTimestamp.isEmpty()) {
				continue;
			}

			String revision = revisionAndTimestamp.get().getFirst();
			long timestamp = revisionAndTimestamp.get().getSecond();

			// The baseline candidate is computed before the range checks below, because the
			// baseline is by definition at or before the start timestamp and would otherwise be
			// filtered out.
			if (isInitialImport) {
				revisionToImportOnDefaultBranch = computeRevisionToImportOnDefaultBranch(revisionToImportOnDefaultBranch,
						item, branchName, revision, timestamp);
			}

			if (timestamp < startTimestamp || timestamp > endTimestamp) {
				// Skip all elements that are not within the indicated timestamp
				// bounds
				continue;
			}

			// This repeats the server-side creation filter using the revision timestamp, which may
			// come from the path rather than the creation time.
			if (timestamp < lowerTimestampBoundaryForChanges) {
				// Skip all elements that are older than the accepted time
				// boundary
				continue;
			}

			pathsByRevision.add(new ArtifactoryRevision(revision, branchName, timestamp), fullPath);
		}

		// The baseline is merged after the loop, so its paths are added to whatever the loop
		// collected for the same revision.
		if (revisionToImportOnDefaultBranch != null) {
			// on initial import, include the baseline revision of the default branch
			pathsByRevision.addAll(revisionToImportOnDefaultBranch.getFirst(),
					revisionToImportOnDefaultBranch.getSecond());
		}

		return pathsByRevision;
	}

	/**
	 * During a live analysis and if configured, changes older than the configured number of days are ignored.
	 *
	 * @throws RepositoryException
	 *             if the analysis state of the project could not be retrieved
	 *
	 * @return the timestamp before which changes are ignored, or 0 if no changes are ignored.
	 */
	private long getLowerTimestampBoundaryForChanges() throws RepositoryException {
		// Zero means no lower bound, since every epoch timestamp is at least 0.
		long lowerTimestampBoundary = 0;
		try {
			if (STATES_TO_IGNORE_OLD_UPLOADS.contains(repositoryInfo.projectAnalysisProgressIndex.getAnalysisState())
					&& repositoryInfo.getIgnoreChangesOlderThanDays().isPresent()) {
				// For example, with 7 days configured the boundary is now minus 604800000 ms.
				lowerTimestampBoundary = System.currentTimeMillis()
						- DateUtils.daysToMilliseconds(repositoryInfo.getIgnoreChangesOlderThanDays().get());
			}
		} catch (StorageException e) {
			throw new RepositoryException("Could not retrieve projects analysis state", e);
		}
		return lowerTimestampBoundary;
	}

	/** Determine revision information (i.e. revision and timestamp) */
	protected static Optional<Pair<String, Long>> determineRevisionAndTimestamp(ArtifactoryRepositoryInfo repositoryInfo,
			String fullPath, ItemData item, String branchName) throws RepositoryException {
		String revision = null;
		try {
			revision = repositoryInfo.determineTimestampPart(fullPath);
		} catch (RepositoryException e) {
			if (repositoryInfo.ignoreExtractionFailures) {
				LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting", e);
				return Optional.empty();
			} else {
				// This call always throws, so control never reaches the timestamp lookup with a
				// failed extraction.
				rethrowExceptionWithAddedContextInformation(repositoryInfo, e, fullPath, "<unknown>");
			}
		}

		// When the path yields no revision, the item's creation time serves as both timestamp and
		// revision name. For example, 1700000000000 becomes the revision "1700000000000".
		long timestamp = item.getCreationTimestamp();
		if (revision != null) {
			try {
				timestamp = repositoryInfo.getCachedTimestampInterpretation(revision, branchName);
			} catch (RepositoryException e) {
				if (repositoryInfo.ignoreExtractionFailures) {
					LOGGER.warn("Ignoring revision extraction failure due to configuration setting", e);
					return Optional.empty();
				} else {
					rethrowExceptionWithAddedContextInformation(repositoryInfo, e, fullPath, revision);
				}
			}
		} else {
			revision = Long.toString(timestamp);
		}
		return Optional.of(Pair.createPair(revision, timestamp));
	}

	/** Enriches the inner exception with possible re-configuration information. */
	private static void rethrowExceptionWithAddedContextInformation(ArtifactoryRepositoryInfo repositoryInfo,
			RepositoryException exceptionToRethrow, String fullPath, String revision) throws RepositoryException {
		StringJoiner contextMessage = new StringJoiner("\n");
		contextMessage.add("There was an error during timestamp interpretation. Context:");
		contextMessage.add("\t Interpreted path: " + fullPath);
		contextMessage.add("\t Interpreted revision: " + revision);
		contextMessage.add("\t Timestamp extraction pattern: " + repositoryInfo.timestampExtractionPattern);
		contextMessage.add("\t Timestamp interpretation: " + repositoryInfo.timestampInterpretation);

		throw new RepositoryException(contextMessage.toString(), exceptionToRethrow);
	}

	/**
	 * Determines the most recent revision on the default branch that is not after the start timestamp. This is
	 * needed to include at least this revision so that later diffs have the correct base line.
	 *
	 * @return the {@link Pair} of {@link ArtifactoryRevision} and all {@link ItemData#getFullPath} which are part of
	 * 		this revision
	 */
	private Pair<ArtifactoryRevision, Set<String>> computeRevisionToImportOnDefaultBranch(
			Pair<ArtifactoryRevision, Set<String>> revisionToImportOnDefaultBranch, ItemData item, String branchName,
			String revision, long timestamp) {
		// Only default-branch items at or before the start, and strictly before the end, can serve
		// as the baseline.
		if (!branchName.equals(getDefaultBranchName()) || timestamp > startTimestamp || timestamp >= endTimestamp) {
			return revisionToImportOnDefaultBranch;
		}

		Pair<ArtifactoryRevision, Set<String>> potentialRevisionToImportOnDefaultBranch = Pair
				.createPair(new ArtifactoryRevision(revision, branchName, timestamp), CollectionUtils.asHashSet(item.getFullPath()));

		if (revisionToImportOnDefaultBranch == null) {
			return potentialRevisionToImportOnDefaultBranch;
		}

		long oldTimestamp = revisionToImportOnDefaultBranch.getFirst().getTimestamp();

		// A later candidate replaces the earlier one, so the result is the newest revision not
		// after the start timestamp.
		if (timestamp > oldTimestamp) {
			return potentialRevisionToImportOnDefaultBranch;
		}

		// Items with the same timestamp belong to the same baseline revision, so their paths are
		// collected together. Earlier items are ignored.
		if (timestamp == oldTimestamp) {
			revisionToImportOnDefaultBranch.getSecond().add(item.getFullPath());
		}

		return revisionToImportOnDefaultBranch;
	}

	/** Extract all revision nodes that already exist in the commit tree */
	private static Set<CommitTreeRevision> extractExistingRevisions(ICommitTree commitTree) {
		return commitTree.getAllNodes().stream().map(ICommitTreeNode::getRevision).collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// false is no failure till now. Will be set in this method if
			// something fails.
			boolean downloadFailed = false;

			Map<String, byte[]> currentContent;
			// The revision check must run before the content lookup, because it downloads any
			// archives that have not been processed yet.
			if (revisionMissingInIndex(revision)) {
				LOGGER.error("Downloading all archives for revision " + revision + " failed! Handling as empty upload.");
				currentContent = Collections.emptyMap();
				downloadFailed = true;
			} else {
				currentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(revision);
			}

			Map<String, byte[]> parentContent;
			// A missing parent yields an empty map, so every current path is reported as ADD.
			if (revisionMissingInIndex(parentRevision)) {
				LOGGER.error("Downloading all archives for parent revision " + parentRevision
						+ " failed! Handling all files as new empty change.");
				parentContent = Collections.emptyMap();
			} else {
				parentContent = repositoryInfo.archiveIndex.getAllPathsForRevision(parentRevision);
			}

			return buildChangeSet(revision, currentContent, parentContent, downloadFailed);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Create a change set for the given {@link CommitTreeRevision}. */
	private RepositoryChangeSet buildChangeSet(CommitTreeRevision commitTreeRevision,
			Map<String, byte[]> currentContent, Map<String, byte[]> parentContent, boolean downloadFailed)
			throws RepositoryException {
		String revision = commitTreeRevision.getRevision();
		String branchName = commitTreeRevision.getBranchName();
		CommitDescriptor commit = new CommitDescriptor(branchName,
				repositoryInfo.getCachedTimestampInterpretation(revision, branchName));
		String message = "Artifactory import of " + revision;
		if (downloadFailed) {
			message += " (could not download archives)";
		}
		// Both the author and the message prefix match those returned by
		// getAuthorAndCommitMessage.
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision, commit, "Melnevo", message,
				codePatternSupport, 0);

		for (String path : CollectionUtils.differenceSet(currentContent.keySet(), parentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.ADD);
		}
		for (String path : CollectionUtils.differenceSet(parentContent.keySet(), currentContent.keySet())) {
			repositoryChangeset.addChange(path, ERepositoryChangeType.DELETE);
		}
		// The stored byte arrays are compared by value, so a path is reported as EDIT only when
		// its stored bytes differ.
		for (String path : CollectionUtils.intersectionSet(parentContent.keySet(), currentContent.keySet())) {
			byte[] oldHash = parentContent.get(path);
			byte[] newHash = currentContent.get(path);
			if (!Arrays.equals(oldHash, newHash)) {
				repositoryChangeset.addChange(path, ERepositoryChangeType.EDIT);
			}
		}

		return repositoryChangeset;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		try {
			if (revisionMissingInIndex(revision)) {
				// handle download failure cases as empty revisions, so that we
				// have at least some baseline data for following revisions.
				LOGGER.error("Downloading all archives for revision " + revision + " failed! Handling as empty archive.");
				return Collections.emptySet();
			}
			return repositoryInfo.archiveIndex.getAllPathsForRevision(revision).keySet();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Check if the archive index knows about the given revision. Will try to download archives of the revision that
	 * have not been processed yet.
	 *
	 * @return true if the revision has archives which are not in the index.
	 */
	private boolean revisionMissingInIndex(CommitTreeRevision revision) throws StorageException, RepositoryException {
		List<String> archives = repositoryInfo.archiveIndex.getArchivesForRevision(revision);
		for (String archive : archives) {
			if (!ensureArchiveInIndex(archive, revision)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the archive has been processed already and downloads it if necessary.
	 *
	 * @return true if the archive is contained in the index, false if its download failed before.
	 */
	private boolean ensureArchiveInIndex(String archive, CommitTreeRevision revision)
			throws StorageException, RepositoryException {
		// Once an archive is marked failed, it stays excluded until that mark is cleared. This
		// check returns before any download is attempted.
		if (repositoryInfo.archiveIndex.isArchiveFailed(archive)) {
			return false;
		}
		if (repositoryInfo.archiveIndex.isArchiveProcessed(archive)) {
			return true;
		}

		try {
			String prefix = repositoryInfo.determineFilePrefix(archive);
			repositoryInfo.createClient().forEachZipEntryInArchive(repositoryInfo.repositoryName, archive,
					(zis, zipEntry) -> processAndStoreZipEntry(revision, (ZipArchiveInputStream) zis,
							(ArchiveEntry) zipEntry, prefix, archive));
			// The archive is marked processed only after all of its entries have been stored. A
			// failure part-way through leaves it unprocessed.
			repositoryInfo.archiveIndex.setArchiveProcessed(archive);
			return true;
		} catch (RepositoryException e) {
			LOGGER.error("Downloading of " + archive + " failed: " + e.getMessage()
					+ " Will retry at next invocation in a few minutes.", e);
			// The failed mark is set before the exception is rethrown, so the current call aborts
			// while later calls treat the revision as missing.
			repositoryInfo.archiveIndex.setArchiveFailed(archive);
			throw e;
		}
	}

	/**
	 * Stores one zip entry under the archive's prefix. Excluded entries are skipped, and entries
	 * too large to compress or to read into memory are skipped with a warning.
	 */
	private void processAndStoreZipEntry(CommitTreeRevision revision, ZipArchiveInputStream zis, ArchiveEntry zipEntry,
			String prefix, String archiveName) throws IOException, StorageException {
		String entryPath = zipEntry.getName();

		if (!isIncluded(entryPath)) {
			return;
		}

		String path = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(prefix, entryPath));
		try {
			// The whole entry is read into memory. An OutOfMemoryError here is caught and treated
			// as an oversized file instead of aborting the archive.
			byte[] content = FileSystemUtils.readStreamBinary(zis);
			if (!LZ4Utils.isCompressibleSize(content.length)) {
				logFileTooBigWarning(archiveName, path);
			} else {
				repositoryInfo.archiveIndex.setContent(revision, path, content);
			}
		} catch (OutOfMemoryError e) {
			logFileTooBigWarning(archiveName, path);
		}
	}

	private static void logFileTooBigWarning(String archiveName, String path) {
		LOGGER.warn("File '" + path + "' from zip file '" + archiveName
				+ "' is too big to be handled by Melnevo, skipping.");
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		try {
			return repositoryInfo.archiveIndex.getContent(revision, paths);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		repositoryInfo.close();
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		return Pair.createPair("Melnevo", "Artifactory import of " + revision.getRevision());
	}

	/**
	 * Extends {@link CommitTreeRevision} with commit timestamps.
	 *
	 */
	@VisibleForTesting
	/* package */ static class ArtifactoryRevision extends CommitTreeRevision {

		private static final long serialVersionUID = 1L;

		/** The timestamp */
		private final long timestamp;

		/** Constructor */
		private ArtifactoryRevision(String revision, String branchName, long timestamp) {
			super(revision, branchName);
			this.timestamp = timestamp;
		}

		/** Returns the timestamp. */
		public long getTimestamp() {
			return timestamp;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			// The timestamp is included so that log messages distinguish revisions by time.
			return super.toString() + ", " + timestamp;
		}
	}

}
