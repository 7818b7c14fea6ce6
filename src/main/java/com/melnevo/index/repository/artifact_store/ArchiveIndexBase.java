package com.melnevo.index.repository.artifact_store;

import com.google.common.primitives.Longs;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Index structure for saving all data downloaded from artifact stores.
 */
public abstract class ArchiveIndexBase extends ProjectIndexWithDynamicNameBase {

	/**
	 * Each partition name becomes a separate key space of the shared store, so the same key can
	 * appear in several partitions without clashing.
	 */
	private static final String REVISION_TO_ARCHIVE_PARTITION = "revision-to-archive";
	private static final String ARCHIVE_PROCESSED_PARTITION = "archive-processed";
	private static final String PATH_PARTITION = "path";
	private static final String CONTENT_SIZES_PARTITION = "content-sizes";
	private static final String AWAITING_INTEGRATION_PARTITION = "awaiting-integration";

	/**
	 * Separates the revision storage key from the path in path-store keys, so one revision's
	 * entries can be scanned or removed by prefix.
	 */
	private static final byte[] PATH_SEPARATOR = new byte[]{0x01};

	/**
	 * Only the first byte of a processed-store value is compared. Zero means success, and any byte
	 * from the failure offset upward counts failures.
	 */
	private static final byte[] ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE = new byte[]{0};

	/**
	 * Failure counts start above this offset, so a failed entry can never share its first byte
	 * with the success marker. For example, two failures are stored as 102.
	 */
	private static final byte ARCHIVE_FAILED_COUNT_OFFSET = 100;
	/**
	 * Placeholder value indicating that an archive is waiting for the next pipeline
	 * integration build.
	 */
	private static final byte[] AWAITING_INTEGRATION_VALUE = new byte[]{1};

	/**
	 * Name of the key within the {@value #CONTENT_SIZES_PARTITION} that keeps track
	 * of the bytes downloaded for this repository branch that the sum of contained
	 * archives equals to the set of linked revisions.
	 */
	private static final String ANALYZED_ARTIFACT_STORE_CONTENT_SIZE_KEY = "###analyzed-artifact-store-content-size###";

	/**
	 * Name of the key within the {@value #CONTENT_SIZES_PARTITION} that keeps track
	 * of how big the content size is, the wasn't downloaded at the most recent
	 * integration. It may refer to files of unanalyzed archives, individual
	 * attachments or just leftovers from a previous download, if the individual
	 * artifact was moved or deleted in Azure or Artifactory. This size is only an
	 * estimation and may get misleading, if an artifact is changed directly in the
	 * artifact store after it was first analyzed by Melnevo. Then this size would
	 * fail to reduce, once the artifact gets removed.
	 */
	private static final String GARBAGE_ARTIFACT_STORE_CONTENT_SIZE_KEY = "###garbage-artifact-store-content-size###";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each revision key maps to a serialized set of items, so a revision never holds two equal
	 * archive entries.
	 */
	private static final ISerializer<ArtifactStoreItemData, byte[]> ITEM_SERIALIZER = ArtifactStoreItemData.SERIALIZER;
	private static final ISerializer<Set<ArtifactStoreItemData>, byte[]> ITEMS_SERIALIZER = ISerializer
			.forSet(ITEM_SERIALIZER);

	/**
	 * Guards read-modify-write of the revision-to-archive partition and of the analyzed size
	 * counter, which is updated together with it.
	 */
	private static final String REVISION_TO_ARCHIVE_LOCK_NAME = "revision-to-archive-lock";
	/**
	 * Reuses the partition name as the lock name. Only failure-count increments take this lock.
	 */
	private static final String ARCHIVE_PROCESSED_LOCK_NAME = ARCHIVE_PROCESSED_PARTITION;

	/**
	 * Index from revisions to archive information for base revisions (revision ->
	 * archives).
	 */
	private final ConvenientStore revisionToArchiveStore;

	/**
	 * Index from archive file to processing status (0 if processed, number of
	 * failures offset by {@link #ARCHIVE_FAILED_COUNT_OFFSET} otherwise).
	 */
	private final ConvenientStore archiveProcessedStore;

	/**
	 * Index from path to the content hash referencing the artifact content in the
	 * {@link GlobalArchiveContentIndexBase}.
	 */
	private final ConvenientStore pathStore;

	/**
	 * Index holding the content size counters.
	 */
	private final ConvenientStore contentSizeStore;

	/**
	 * Index from archive paths to a dummy value when they await post-processing in
	 * a later pipeline integration build.
	 */
	private final ConvenientStore awaitingIntegrationStore;

	protected ArchiveIndexBase(IStore store) {
		super(store);

		revisionToArchiveStore = partition(store, REVISION_TO_ARCHIVE_PARTITION);
		archiveProcessedStore = partition(store, ARCHIVE_PROCESSED_PARTITION);
		pathStore = partition(store, PATH_PARTITION);
		contentSizeStore = partition(store, CONTENT_SIZES_PARTITION);
		awaitingIntegrationStore = partition(store, AWAITING_INTEGRATION_PARTITION);
	}

	/** Creates a {@link ConvenientStore} for the named partition of the given underlying {@link IStore}. */
	private static ConvenientStore partition(IStore store, String name) {
		// Passing false to the ConvenientStore constructor gives the same behaviour for every
		// partition.
		return new ConvenientStore(new DelegatingPartitionStore(store, name), false);
	}

	/** Removes the archives for a given {@link CommitTreeRevision}. */
	public void removeArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		updateArchivesForRevision(revision, CollectionUtils.emptySet());
	}

	/** Removes archives from all revisions that match the given paths. */
	public void removeArchives(Collection<String> revisions, Collection<String> archives) throws StorageException {
		if (archives.isEmpty()) {
			return;
		}
		// Removal from revisions runs first, while the revision entries still hold the content
		// lengths needed to lower the analyzed size.
		removeArchivesFromAllBranchesOfRevisions(CollectionUtils.asSet(revisions), archives);
		archiveProcessedStore.removeWithStrings(new ArrayList<>(archives));
		forgetArchivesAwaitingIntegration(archives);
	}

	/** Registers an upload from another pipeline without performing analysis. */
	public void registerUploadedArchive(String archivePath) throws StorageException {
		awaitingIntegrationStore.putWithString(archivePath, AWAITING_INTEGRATION_VALUE);
	}

	/** Returns all archive paths that are stored as awaiting integration for post-processing. */
	public Set<String> getArchivePathsAwaitingIntegration() throws StorageException {
		return new HashSet<>(StorageUtils.listStringKeys(awaitingIntegrationStore));
	}

	/** Returns those of the given archive paths that are awaiting integration. */
	public Set<String> getArchivePathsAwaitingIntegration(List<String> archivePaths) throws StorageException {
		// The values come back in the same order as the paths, and a null value means the path is
		// not awaiting integration.
		List<byte @Nullable []> values = awaitingIntegrationStore.getWithStrings(archivePaths);
		Set<String> awaitingPaths = new HashSet<>();

		for (int i = 0; i < archivePaths.size(); i++) {
			if (values.get(i) != null) {
				awaitingPaths.add(archivePaths.get(i));
			}
		}

		return awaitingPaths;
	}

	/** Forgets that the given archives are waiting for integration. */
	private void forgetArchivesAwaitingIntegration(Collection<String> archivePaths) throws StorageException {
		awaitingIntegrationStore.removeWithStrings(new ArrayList<>(archivePaths));
	}

	/** Returns all archive paths for a revision across all artifact branches. */
	public Set<String> getArchivePathsForRevisionAcrossBranches(String revision) throws StorageException {
		PairList<byte[], Set<ArtifactStoreItemData>> entries = loadArchivesForRevisionsAcrossBranches(
				Set.of(revision)
		);

		Set<String> archivePaths = new HashSet<>();
		for (int i = 0; i < entries.size(); i++) {
			archivePaths.addAll(CollectionUtils.mapToSet(entries.getSecond(i), ArtifactStoreItemData::getFullPath));
		}
		return archivePaths;
	}

	/**
	 * Removes the given archive paths from all revisions across all common artifact
	 * branches of the given revisions and reduces the analyzed size accordingly.
	 */
	private void removeArchivesFromAllBranchesOfRevisions(Set<String> revisions, Collection<String> archives)
			throws StorageException {
		Set<String> pathsToRemove = new HashSet<>(archives);

		// The whole load, filter and rewrite runs under the lock. Without it, two concurrent calls
		// could each subtract from a stale analyzed size.
		runLocked(REVISION_TO_ARCHIVE_LOCK_NAME, () -> {
			PairList<byte[], Set<ArtifactStoreItemData>> entries = loadArchivesForRevisionsAcrossBranches(revisions);
			long removedContentLength = 0;

			for (int i = 0; i < entries.size(); i++) {
				Set<ArtifactStoreItemData> knownArchives = entries.getSecond(i);
				Set<ArtifactStoreItemData> remainingArchives = knownArchives.stream()
						.filter(archive -> !pathsToRemove.contains(archive.getFullPath()))
						.collect(Collectors.toCollection(HashSet::new));

				// Entries that lose no archive are skipped, so neither the store nor the size
				// counter is touched for them.
				if (remainingArchives.size() == knownArchives.size()) {
					continue;
				}

				removedContentLength += knownArchives.stream()
						.filter(archive -> pathsToRemove.contains(archive.getFullPath()))
						.mapToLong(ArtifactStoreItemData::getContentLength)
						.sum();

				// A revision entry is deleted rather than kept as an empty set, so a missing key
				// and an empty result mean the same thing.
				if (remainingArchives.isEmpty()) {
					revisionToArchiveStore.remove(entries.getFirst(i));
				} else {
					revisionToArchiveStore.put(entries.getFirst(i), ITEMS_SERIALIZER.serialize(remainingArchives));
				}
			}

			storeAnalyzedArtifactStoreSize(getAnalyzedArtifactStoreSize() - removedContentLength);
		});
	}

	/**
	 * Loads archives for the given revisions across all artifact branches together
	 * with their storage keys.
	 */
	private PairList<byte[], Set<ArtifactStoreItemData>> loadArchivesForRevisionsAcrossBranches(Set<String> revisions)
			throws StorageException {
		// This scans every key in the partition and filters in memory, so the cost grows with the
		// total number of revision entries.
		List<byte[]> keys = StorageUtils.listKeys(revisionToArchiveStore).stream()
				.filter(key -> hasRevisionSuffix(StringUtils.bytesToString(key), revisions))
				.toList();

		List<byte @Nullable []> values = revisionToArchiveStore.get(keys);
		PairList<byte[], Set<ArtifactStoreItemData>> archivesByStorageKey = new PairList<>();
		for (int i = 0; i < keys.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				archivesByStorageKey.add(keys.get(i), ITEMS_SERIALIZER.deserialize(value));
			}
		}
		return archivesByStorageKey;
	}

	/** Checks whether the part after any ':' in the storage key is one of the given revisions. */
	private static boolean hasRevisionSuffix(String storageKey, Set<String> revisions) {
		// Every ':' in the key is tried as a separator, so a suffix still matches when the part
		// before it also contains ':'. For example, "a:b:rev1" matches the revision "rev1" at the
		// second colon.
		for (int separator = storageKey.indexOf(':'); separator >= 0; separator = storageKey.indexOf(':', separator + 1)) {
			if (revisions.contains(storageKey.substring(separator + 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the size of all the data attached to this branch that is analyzed and
	 * accessible from within it.
	 */
	private void storeAnalyzedArtifactStoreSize(long analyzedContentSize) throws StorageException {
		contentSizeStore.putWithString(ANALYZED_ARTIFACT_STORE_CONTENT_SIZE_KEY, Longs.toByteArray(analyzedContentSize));
	}

	/**
	 * Stores how many bytes had wrongly been downloaded at the most recent
	 * revision.
	 */
	public void storeGarbageSize(long garbageSize) throws StorageException {
		contentSizeStore.putWithString(GARBAGE_ARTIFACT_STORE_CONTENT_SIZE_KEY, Longs.toByteArray(garbageSize));
	}

	/** @see #storeAnalyzedArtifactStoreSize */
	public long getAnalyzedArtifactStoreSize() throws StorageException {
		return readContentSize(ANALYZED_ARTIFACT_STORE_CONTENT_SIZE_KEY);
	}

	/** @see #storeGarbageSize */
	public long getGarbageArtifactStoreContentSize() throws StorageException {
		return readContentSize(GARBAGE_ARTIFACT_STORE_CONTENT_SIZE_KEY);
	}

	/**
	 * Returns a plain-text dump of the archives stored per revision, the processing state of each archive, the
	 * archives awaiting integration and the content sizes.
	 */
	public String getStoredDebugInfo() throws StorageException {
		StringBuilder builder = new StringBuilder("Archives by revision:\n");
		for (Pair<byte[], byte[]> entry : revisionToArchiveStore.getEntriesStartingWith(new byte[0])) {
			builder.append(StringUtils.bytesToString(entry.getFirst())).append(": ")
					.append(ITEMS_SERIALIZER.deserialize(entry.getSecond())).append('\n');
		}
		builder.append("Archive states:\n");
		for (Pair<byte[], byte[]> entry : archiveProcessedStore.getEntriesStartingWith(new byte[0])) {
			byte state = entry.getSecond()[0];
			builder.append(StringUtils.bytesToString(entry.getFirst())).append(": ")
					.append(state == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0] ? "processed"
							: "failed " + (state - ARCHIVE_FAILED_COUNT_OFFSET) + " time(s)")
					.append('\n');
		}
		builder.append("Awaiting integration: ").append(getArchivePathsAwaitingIntegration()).append('\n');
		builder.append("Analyzed content size: ").append(getAnalyzedArtifactStoreSize()).append('\n');
		builder.append("Garbage content size: ").append(getGarbageArtifactStoreContentSize());
		return builder.toString();
	}

	/** Helper function for reading an {@link Long}-value from sizes index. */
	private long readContentSize(String key) throws StorageException {
		byte[] storeSize = contentSizeStore.getWithString(key);
		// A missing counter reads as zero, so the first subtraction or addition starts from 0.
		if (storeSize == null) {
			return 0L;
		}

		return Longs.fromByteArray(storeSize);
	}

	/** Stores the given archives for the given {@link CommitTreeRevision}. */
	public EArchivesUpdate updateArchivesForRevision(CommitTreeRevision revision,
			Collection<ArtifactStoreItemData> archives) throws StorageException {
		return computeLocked(REVISION_TO_ARCHIVE_LOCK_NAME, () -> {
			Set<ArtifactStoreItemData> knownArchives = getArchivesForRevision(revision);

			Set<ArtifactStoreItemData> newArchives = CollectionUtils.asSet(archives);

			// Set equality uses the item's equals, so an archive with the same path but changed
			// data still counts as a change.
			if (newArchives.equals(knownArchives)) {
				return EArchivesUpdate.NONE;
			}

			if (newArchives.isEmpty()) {
				revisionToArchiveStore.remove(revision.toStorageKey());
			} else {
				revisionToArchiveStore.put(revision.toStorageKey(), ITEMS_SERIALIZER.serialize(newArchives));
			}

			// Also update our records of how many bytes are known to us for this branch.
			storeAnalyzedArtifactStoreSize(getAnalyzedArtifactStoreSize()
					- knownArchives.stream().mapToLong(ArtifactStoreItemData::getContentLength).sum()
					+ newArchives.stream().mapToLong(ArtifactStoreItemData::getContentLength).sum());

			// Any archive now linked to a revision is no longer awaiting integration, whether it
			// is new or not.
			forgetArchivesAwaitingIntegration(CollectionUtils.mapToSet(newArchives, ArtifactStoreItemData::getFullPath));

			// Only newly added archives lose their processing state, which forces them to be
			// processed. Archives already known keep their state.
			archiveProcessedStore.removeWithStrings(CollectionUtils.map(
					CollectionUtils.differenceSet(newArchives, knownArchives), ArtifactStoreItemData::getFullPath));

			// Reached with a strict superset, because equal sets returned earlier. Failed states
			// of the old archives are also cleared so that they get retried.
			if (newArchives.containsAll(knownArchives)) {
				// the new archives are a superset check if we need to rerun the analysis of the
				// archives
				removeUnsuccessfulArchiveEntries(knownArchives);
				return EArchivesUpdate.ADDED;
			} else if (archivesUpdated(newArchives, knownArchives)) {
				return EArchivesUpdate.CHANGED;
			} else {
				return EArchivesUpdate.NONE;
			}
		});
	}

	/**
	 * Removes the processing states for the given archives if the processing of
	 * this archive wasn't successful, e.g., the processing failed.
	 */
	private void removeUnsuccessfulArchiveEntries(Set<ArtifactStoreItemData> archives) throws StorageException {
		List<String> archivePaths = CollectionUtils.map(archives, ArtifactStoreItemData::getFullPath);
		List<byte[]> entries = archiveProcessedStore.getWithStrings(archivePaths);
		List<String> unsuccessfulArchivePaths = new ArrayList<>();
		for (int i = 0; i < archivePaths.size(); i++) {
			byte[] entry = entries.get(i);
			// A state that is present but not successful counts as unsuccessful. Absent states
			// stay as they are.
			if (entry != null && entry[0] != ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				unsuccessfulArchivePaths.add(archivePaths.get(i));
			}
		}
		archiveProcessedStore.removeWithStrings(unsuccessfulArchivePaths);
	}

	/**
	 * @return true if the new archive paths are different to the known archive
	 *         paths for which real changes (number of artifacts differ from 0) were
	 *         stored.
	 */
	private boolean archivesUpdated(Set<ArtifactStoreItemData> newArchives, Set<ArtifactStoreItemData> knownArchives)
			throws StorageException {
		// Collectors.toMap throws if two known archives share a full path.
		Map<String, ArtifactStoreItemData> knownArchivesByPath = knownArchives.stream()
				.collect(Collectors.toMap(ArtifactStoreItemData::getFullPath, Function.identity()));

		for (ArtifactStoreItemData newArchive : newArchives) {
			ArtifactStoreItemData existing = knownArchivesByPath.get(newArchive.getFullPath());
			// A new path without a known counterpart gives null here, and so counts as updated.
			if (!newArchive.equals(existing)) {
				return true;
			}
		}

		// look at archives that no longer are part of this revision
		Set<String> modifiedPaths = CollectionUtils.mapToSet(newArchives, ArtifactStoreItemData::getFullPath);
		Set<String> deletedPaths = CollectionUtils.differenceSet(knownArchivesByPath.keySet(), modifiedPaths);

		return determineIfRemovalCausesRealChanges(deletedPaths);
	}

	/**
	 * @return true if the given removed archives caused real changes, i.e., content
	 *         was added to the given project by the given archives.
	 */
	private boolean determineIfRemovalCausesRealChanges(Set<String> removedArchives) throws StorageException {
		List<byte[]> processedInfos = archiveProcessedStore.getWithStrings(new ArrayList<>(removedArchives));
		for (byte[] processedInfo : processedInfos) {
			if (processedInfo == null) {
				continue;
			}

			if (processedInfo[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				// A success marker stored without an entry count is treated as a real change, to
				// be safe.
				if (processedInfo.length < 5) {
					return true;
				}

				// Bytes 1 to 4 hold the entry count written by setArchiveProcessed.
				int entryCount = ByteArrayUtils.byteArrayToInt(Arrays.copyOfRange(processedInfo, 1, 5));
				if (entryCount > 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the archives for the given {@link CommitTreeRevision} or the empty
	 * set of there are none.
	 */
	public Set<ArtifactStoreItemData> getArchivesForRevision(CommitTreeRevision revision) throws StorageException {
		byte[] value = revisionToArchiveStore.get(revision.toStorageKey());
		if (value == null) {
			return CollectionUtils.emptySet();
		}
		return ITEMS_SERIALIZER.deserialize(value);
	}

	/** Checks if the given archive is processed */
	public boolean isArchiveProcessed(String archiveName) throws StorageException {
		byte[] value = archiveProcessedStore.getWithString(archiveName);
		return value != null && value[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0];
	}

	/** Checks if the given archive has failed too often and should no longer be retried. */
	public boolean isArchiveFailed(String archiveName) throws StorageException {
		byte[] value = archiveProcessedStore.getWithString(archiveName);
		// With a maximum retry count of 3, the archive counts as failed from the third failure on,
		// that is at stored value 103.
		return value != null && value[0] >= ARCHIVE_FAILED_COUNT_OFFSET + getMaximumRetryCount();
	}

	/** Returns the configured limit for retrying failed archive downloads. */
	protected abstract int getMaximumRetryCount();

	/** Stores that the given archive is processed successfully which extracted the given number of entries. */
	public void setArchiveProcessed(String archiveName, int containedEntries) throws StorageException {
		archiveProcessedStore.putWithString(archiveName, ByteArrayUtils.concat(new byte[][]{
				ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE, ByteArrayUtils.intToByteArray(containedEntries)
		}));
	}

	/** Stores that an attempt to analyze the given archive failed and clears possibly inconsistent state for this revision. */
	public void setArchiveFailed(String archiveName, CommitTreeRevision revision, List<String> pathsToCleanUp)
			throws StorageException {
		runLocked(ARCHIVE_PROCESSED_LOCK_NAME, () -> {
			byte[] currentValue = archiveProcessedStore.getWithString(archiveName);
			// A missing or successful state restarts the count. The first failure stores the
			// offset plus one.
			if (currentValue == null || currentValue[0] == ARCHIVE_PROCESSED_SUCCESSFULLY_VALUE[0]) {
				currentValue = new byte[]{ARCHIVE_FAILED_COUNT_OFFSET};
			}
			// The byte wraps past 127 if the failures keep being recorded after the retry limit.
			currentValue[0]++;
			archiveProcessedStore.putWithString(archiveName, currentValue);
			// Partial path entries from the failed attempt are removed so that no stale hashes
			// stay for this revision.
			removePathEntries(revision, pathsToCleanUp);
		});
	}

	/** Removes all index data tied to the given {@link CommitTreeRevision}. */
	public void removeDataForRevision(CommitTreeRevision revision) throws StorageException {
		// The prefix ends with the separator, so it cannot match keys of another revision whose
		// storage key merely begins the same way.
		pathStore.removeByPrefix(makePathStorePrefix(revision));
		archiveProcessedStore
				.removeWithStrings(CollectionUtils.map(getArchivesForRevision(revision), ArtifactStoreItemData::getFullPath));
	}

	/** Removes path entries, for example after a failed extraction of an archive. */
	private void removePathEntries(CommitTreeRevision revision, List<String> paths) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (String path : paths) {
			keysToRemove.add(makePathStoreKey(revision, path));
		}
		pathStore.remove(keysToRemove);
	}

	/** Stores the given content in the index. */
	public void setContent(CommitTreeRevision revision, String path, byte[] content,
			GlobalArchiveContentIndexBase globalArchiveContentIndex) throws StorageException {
		var contentHash = globalArchiveContentIndex.setContent(content);
		pathStore.put(makePathStoreKey(revision, path), contentHash);
	}

	/** Retrieves the content for the given paths from the index. */
	public List<byte @Nullable []> getContent(CommitTreeRevision revision, List<String> paths,
			GlobalArchiveContentIndexBase globalArchiveContentIndex,
			ConsumerWithTwoExceptions<String, StorageException, RepositoryException> redownloadArchiveCallback)
			throws StorageException, RepositoryException {
		List<byte[]> pathKeys = CollectionUtils.map(paths, path -> makePathStoreKey(revision, path));
		List<byte @Nullable []> contentHashes = pathStore.get(pathKeys);
		handlePossibleNullContentHashes(paths, contentHashes, revision);
		List<byte[]> content = globalArchiveContentIndex.getContent(contentHashes);
		// Content is re-downloaded only when every hash is known but some content is missing.
		if (content.stream().noneMatch(Objects::isNull) || contentHashes.stream().anyMatch(Objects::isNull)) {
			// content is complete, or some hashes are unknown so redownloading can't help
			return content;
		}
		// all hashes are known but content is missing, so the archives are downloaded again
		Set<ArtifactStoreItemData> archives = getArchivesForRevision(revision);
		for (ArtifactStoreItemData archive : archives) {
			redownloadArchiveCallback.accept(archive.getFullPath());
		}

		// The content is read a second time with the same hashes, after the callbacks have had a
		// chance to restore the missing content.
		return globalArchiveContentIndex.getContent(contentHashes);
	}

	/** Logs and marks the revision's archives as failed if some of the given paths have no content hash. */
	private void handlePossibleNullContentHashes(List<String> paths, List<byte[]> contentHashes,
			CommitTreeRevision revision) throws StorageException {
		List<String> pathsWithoutHashes = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (contentHashes.get(i) == null) {
				pathsWithoutHashes.add(paths.get(i));
			}
		}
		if (pathsWithoutHashes.isEmpty()) {
			return;
		}

		LOGGER.error(
				"Tried to retrieve content for paths that were unknown (no content hashes stored). This can happen when an artifact in an artifact store (such as Artifactory or S3) is updated after Melnevo has already downloaded and evaluated it.\n"
						+ "For this commit, external data may be incomplete or out-of-date. However, this is typically resolved automatically when the next commit is evaluated.\n"
						+ "The following paths could not be retrieved: {}", pathsWithoutHashes);

		// we remove the path entries. Since contentHashes.get(i) = null, content(i) can
		// only be null, too.
		Set<ArtifactStoreItemData> archives = getArchivesForRevision(revision);
		for (ArtifactStoreItemData archive : archives) {
			// Every archive of the revision is marked failed and all requested paths are cleared,
			// not only the ones that had no hash.
			setArchiveFailed(archive.getFullPath(), revision, paths);
		}
	}

	/**
	 * Retrieves all paths for a given build, together with their content hash.
	 * Behaves similar to {@link #getContent(CommitTreeRevision, List,
	 * GlobalArchiveContentIndexBase, ConsumerWithTwoExceptions)}, but is more
	 * efficient for super-repositories with many artifacts.
	 */
	public Map<String, byte[]> getAllPathsForRevision(CommitTreeRevision revision) throws StorageException {
		byte[] prefix = makePathStorePrefix(revision);
		// use a synchronized HashMap so it supports null values
		Map<String, byte[]> result = new HashMap<>();
		// The callback may run on several threads, so writes to the map are synchronized.
		pathStore.scan(prefix, (key, value) -> {
			// The key's revision prefix is stripped, so the map holds plain paths.
			var path = StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length));
			synchronized (result) {
				result.put(path, value);
			}
		});
		return result;
	}

	/** Creates the storage key for a path entry. */
	private static byte[] makePathStoreKey(CommitTreeRevision commitTreeRevision, String path) {
		return ByteArrayUtils.concat(new byte[][]{
				commitTreeRevision.toStorageKey(), PATH_SEPARATOR, StringUtils.stringToBytes(path)
		});
	}

	/** Creates the storage prefix for a revision's path entries. */
	private static byte[] makePathStorePrefix(CommitTreeRevision revision) {
		return ByteArrayUtils.concat(new byte[][]{revision.toStorageKey(), PATH_SEPARATOR});
	}

	/** Whether archives were added or changed for a revision. */
	public enum EArchivesUpdate {
		/** No archives were changed. */
		NONE,
		/** Some archives have been added. */
		ADDED,
		/** Some archives have been removed or changed. */
		CHANGED
	}

}
