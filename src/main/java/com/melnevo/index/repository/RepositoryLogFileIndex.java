package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Writes the commit log entries (see {@link RepositoryLogFileEntry}). All entries of one commit and path are stored
 * under a single key, one entry per {@link ECommitType}.
 */
@Index(name = RepositoryLogFileIndex.INDEX_NAME,
		options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.ABBREVIATE_STRINGS },
		valueClasses = { RepositoryLogFileEntry.class })
public class RepositoryLogFileIndex extends IndexBase implements IBranchTimestampRollbackableIndex, IProjectIndex {

	private record StoredEntry(ECommitType commitType, boolean deleted, @Nullable EExternalAnalysisResultType subType) {

	}

	/** Name */
	public static final String INDEX_NAME = "repository-log-file";

	/**
	 * Offset of the {@link UniformPath} in the key:<br>
	 * [Branch Abbreviation][Timestamp][Type+Path]
	 */
	private static final int PATH_OFFSET_IN_KEY =
			/* abbreviationId */ 4 + /* timestamp = */8;

	// Commit types that never carry code changes by themselves. EXTERNAL_ANALYSIS is still treated
	// as a code change for NON_CODE paths by isCodeChange and mayContainCodePaths.
	private static final Set<ECommitType> COMMIT_TYPES_WITHOUT_CODE_CHANGES = Collections.unmodifiableSet(
			EnumSet.of(ECommitType.EXTERNAL_ANALYSIS, ECommitType.CODE_REVIEW, ECommitType.BLACKLIST_COMMIT));

	/** For turning branch names into {@link StorageAbbreviation} and vice versa. */
	private final IStorageAbbreviator abbreviator;

	/** For turning paths into byte keys and vice versa. */
	private final UniformPathSerializer pathSerializer;

	public RepositoryLogFileIndex(IStore store) {
		super(store);

		// The store must offer abbreviation capability; construction fails otherwise.
		abbreviator = store.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator();
		pathSerializer = UniformPathSerializer.fullAbbreviatingSerializer(abbreviator);
	}

	/**
	 * Inserts new file log entries, merging them with the entries already stored for the same commit and path.
	 * Existing entries of the same commit type are replaced.
	 */
	public void insertEntries(Collection<RepositoryLogFileEntry> entries) throws StorageException {
		if (entries.isEmpty()) {
			return;
		}

		// Grouping by commit and path means each key is read and written once, however many
		// entries share it.
		Map<CommitDescriptor, Map<UniformPath, List<RepositoryLogFileEntry>>> grouped = entries.stream()
				.collect(Collectors.groupingBy(CommitAssociatedObjectBase::getCommit,
						Collectors.groupingBy(RepositoryLogFileEntry::getUniformPath)));

		// The read-merge-write sequence runs under the store lock so a concurrent insert for the
		// same key cannot be lost between get and put.
		store.performWithLock(() -> {
			PairList<byte[], byte[]> insertions = new PairList<>();
			for (Entry<CommitDescriptor, Map<UniformPath, List<RepositoryLogFileEntry>>> byCommit : grouped
					.entrySet()) {
				CommitDescriptor commit = byCommit.getKey();
				for (Entry<UniformPath, List<RepositoryLogFileEntry>> byPath : byCommit.getValue().entrySet()) {
					UniformPath path = byPath.getKey();
					byte[] key = serializeKey(commit, path);

					// An absent key yields an empty map, so the first insert for a commit and path
					// simply stores the new entries.
					Map<ECommitType, RepositoryLogFileEntry> existing = deserializeValue(key, store.get(key));
					Map<ECommitType, RepositoryLogFileEntry> merged = new EnumMap<>(ECommitType.class);
					merged.putAll(existing);
					// New entries overwrite stored ones of the same commit type; if the input
					// holds several entries with one type for the same commit and path, the last
					// one in the list wins.
					byPath.getValue().forEach(e -> merged.put(e.getCommitType(), e));

					insertions.add(key, serializeValue(merged));
				}
			}

			store.put(insertions);
		});
	}

	/**
	 * Serializes the branch and timestamp of the given {@link CommitDescriptor} into a key prefix.
	 * 
	 * @throws StorageException
	 *             if the key cannot be abbreviated using the abbreviation store.
	 */
	private byte[] serializeKeyPrefix(CommitDescriptor commit) throws StorageException {
		return ByteArrayUtils.concat(abbreviator.abbreviate(commit.getBranchName()).toByteArray(),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}

	private byte[] serializeKey(CommitDescriptor commit, UniformPath uniformPath) throws StorageException {
		return ByteArrayUtils.concat(serializeKeyPrefix(commit), pathSerializer.serialize(uniformPath));
	}

	private static byte[] serializeValue(Map<ECommitType, RepositoryLogFileEntry> entries) {
		return SerializationUtils.serializeWith(out -> {
			// Layout: an int count, then per entry one byte commit-type ordinal, one boolean
			// deleted flag and one byte subtype ordinal.
			out.writeInt(entries.size());
			for (RepositoryLogFileEntry fileEntry : entries.values()) {
				out.writeByte(fileEntry.getCommitType().ordinal());
				out.writeBoolean(fileEntry.isDeleted());

				EExternalAnalysisResultType subType = fileEntry.getSubType();
				// The subtype is optional; -1 marks its absence and is the only negative value
				// written, so the reader treats any negative byte as null.
				out.writeByte(subType == null ? -1 : subType.ordinal());
			}
		});
	}

	/**
	 * Value is null if no entry exists for a commit/path combination.
	 * 
	 * @throws StorageException
	 *             if the key cannot be abbreviated.
	 */
	private Map<ECommitType, RepositoryLogFileEntry> deserializeValue(byte[] key, byte[] value)
			throws StorageException {
		// A missing value means no entries exist for the key; an empty map is returned so callers
		// need no null check.
		if (value == null) {
			return Collections.emptyMap();
		}

		String branch = abbreviator.unabbreviate(StorageAbbreviation.readFromStart(key));
		// The timestamp follows the 4-byte branch abbreviation, matching the layout written by
		// serializeKeyPrefix; PATH_OFFSET_IN_KEY relies on the same widths.
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, 4);
		CommitDescriptor commit = new CommitDescriptor(branch, timestamp);

		return deserializeValue(key, value, commit);
	}

	// The commit in the result is taken from the parameter rather than from the key, so entries
	// read via delta keys are reported under the scheduling commit.
	private Map<ECommitType, RepositoryLogFileEntry> deserializeValue(byte[] key, byte[] value,
			CommitDescriptor overwriteCommit) throws StorageException {
		if (value == null) {
			return Collections.emptyMap();
		}
		UniformPath path = pathSerializer
				.deserialize(Arrays.copyOfRange(key, PATH_OFFSET_IN_KEY, key.length));

		return deserializeValue(overwriteCommit, path, value);
	}

	private static Map<ECommitType, RepositoryLogFileEntry> deserializeValue(CommitDescriptor commit,
			UniformPath path, byte[] value) {

		Map<ECommitType, RepositoryLogFileEntry> result = new EnumMap<>(ECommitType.class);
		for (StoredEntry storedEntry : storedEntriesIn(value)) {
			result.put(storedEntry.commitType(), new RepositoryLogFileEntry(commit, path, storedEntry.commitType(),
					storedEntry.subType(), storedEntry.deleted()));
		}

		return result;
	}

	private static List<StoredEntry> storedEntriesIn(byte[] value) {
		ECommitType[] commitTypes = ECommitType.values();
		EExternalAnalysisResultType[] externalAnalysisResultTypes = EExternalAnalysisResultType.values();
		return SerializationUtils.deserializeWith(value, in -> {
			int count = in.readInt();
			List<StoredEntry> result = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				// Ordinals are read back from single bytes, so reordering or removing ECommitType
				// or EExternalAnalysisResultType constants changes the meaning of stored values,
				// and an ordinal beyond the array throws.
				ECommitType commitType = commitTypes[in.readByte()];
				boolean deleted = in.readBoolean();
				byte subTypeOrdinal = in.readByte();
				EExternalAnalysisResultType subType = null;
				if (subTypeOrdinal >= 0) {
					subType = externalAnalysisResultTypes[subTypeOrdinal];
				}
				result.add(new StoredEntry(commitType, deleted, subType));
			}
			return result;
		});
	}

	/**
	 * Returns a list map from the relevant commits to all their file log entries.
	 */
	public ListMap<CommitDescriptor, RepositoryLogFileEntry> getEntriesForCommits(List<CommitDescriptor> commits)
			throws StorageException {
		ListMap<CommitDescriptor, RepositoryLogFileEntry> result = new ListMap<>();
		for (Pair<byte[], byte[]> rawEntry : scanRawEntriesOf(commits)) {
			Collection<RepositoryLogFileEntry> logFileEntries;
			logFileEntries = deserializeValue(rawEntry.getFirst(), rawEntry.getSecond()).values();
			// All entries under one key share the same commit, so the first entry supplies the
			// commit for the whole group. Empty groups are skipped.
			if (!logFileEntries.isEmpty()) {
				result.addAll(logFileEntries.iterator().next().getCommit(), logFileEntries);
			}
		}

		return result;
	}

	/** Returns all raw key/value pairs stored for the given commits. */
	private PairList<byte[], byte[]> scanRawEntriesOf(List<CommitDescriptor> commits) throws StorageException {
		// One prefix per commit (branch plus timestamp) selects all paths stored for that commit.
		List<byte[]> prefixes = CollectionUtils.mapWithException(commits, this::serializeKeyPrefix);
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		store.scan(prefixes, new KeyValueCollectingCallback(rawEntries));
		return rawEntries;
	}

	/** Returns all file log entries for a given path and commit. */
	public Map<ECommitType, RepositoryLogFileEntry> getEntries(CommitDescriptor commit, UniformPath path)
			throws StorageException {
		byte[] key = serializeKey(commit, path);
		return deserializeValue(key, store.get(key));
	}

	/**
	 * For each {@link CommitDescriptor} of the given list we return the {@link UniformPath}s below the given prefix of
	 * all files that have been changed by a code change during this commit.
	 */
	public SetMap<CommitDescriptor, UniformPath> getCodePathsByCommits(List<CommitDescriptor> commits,
			UniformPath pathPrefix) throws StorageException {
		SetMap<CommitDescriptor, UniformPath> result = new SetMap<>();
		for (Pair<byte[], byte[]> rawEntry : scanRawEntriesOf(commits)) {

			if (!mayContainRelevantEntry(pathPrefix.getType(), rawEntry.getFirst(), rawEntry.getSecond())) {
				continue;
			}
			for (RepositoryLogFileEntry entry : deserializeValue(rawEntry.getFirst(), rawEntry.getSecond()).values()) {
				if (isRelevantEntry(pathPrefix, entry)) {
					result.add(entry.getCommit(), entry.getUniformPath());
				}
			}
		}

		return result;
	}

	/**
	 * Verifies whether any of the entries specified in the value byte[] array fulfill a criteria that it
	 * <ul>
	 * <li>is a code change
	 * <li>the requested {@link UniformPath.EType} matches the given entry's {@link UniformPath.EType} (i.e. the entry
	 * is of the requested type)
	 * </ul>
	 */
	private boolean mayContainRelevantEntry(UniformPath.EType prefixType, byte[] key, byte[] value)
			throws StorageException {

		// Reads only the path type from the key, so entries of the wrong type are skipped before
		// the full path is deserialized.
		UniformPath.EType pathType = pathSerializer.deserializeTypeAt(key, PATH_OFFSET_IN_KEY);
		if (pathType != prefixType) {
			return false;
		}

		// Inspects the raw stored entries without building RepositoryLogFileEntry objects; the
		// exact prefix check still happens afterwards in isRelevantEntry.
		return storedEntriesIn(value).stream().anyMatch(
				storedEntry -> isCodeChange(pathType, storedEntry.commitType()));
	}

	/**
	 * Verifies that the entry's path lies below the given prefix and that the commit type is one of the following:
	 * <ul>
	 * <li>{@link ECommitType#CODE_COMMIT CODE_COMMIT}</li>
	 * <li>{@link ECommitType#EXTERNAL_ANALYSIS EXTERNAL_ANALYSIS} (only for non-code paths)</li>
	 * </ul>
	 */
	private static boolean isRelevantEntry(UniformPath pathPrefix, RepositoryLogFileEntry entry) {
		return pathPrefix.hasDescendant(entry.getUniformPath())
				&& isCodeChange(entry.getUniformPath().getType(), entry.getCommitType());
	}

	/**
	 * Returns <code>true</code> if commits of the given {@link ECommitType}s may contain code changes for paths of
	 * the given {@link UniformPath.EType}.
	 */
	public static boolean mayContainCodePaths(Set<ECommitType> commitTypes, UniformPath.EType prefixType) {
		// External analysis uploads count as changes to non-code paths, so this case answers true
		// even when every other type in the set lacks code changes.
		if (prefixType == UniformPath.EType.NON_CODE && commitTypes.contains(ECommitType.EXTERNAL_ANALYSIS)) {
			return true;
		}
		// An empty set imposes no filter and is treated as possibly containing code paths;
		// otherwise one type outside COMMIT_TYPES_WITHOUT_CODE_CHANGES is enough.
		return commitTypes.isEmpty() || !COMMIT_TYPES_WITHOUT_CODE_CHANGES.containsAll(commitTypes);
	}

	/**
	 * Verifies that the commit type is one of the following:
	 * <ul>
	 * <li>{@link ECommitType#CODE_COMMIT CODE_COMMIT}</li>
	 * <li>{@link ECommitType#EXTERNAL_ANALYSIS EXTERNAL_ANALYSIS} (only for non-code paths)</li>
	 * </ul>
	 */
	private static boolean isCodeChange(UniformPath.EType pathType, ECommitType commitType) {
		return commitType == ECommitType.CODE_COMMIT
				|| (pathType == UniformPath.EType.NON_CODE && commitType == ECommitType.EXTERNAL_ANALYSIS);
	}

	/**
	 * Returns all {@link RepositoryLogFileEntry}s for the given commit.
	 * 
	 * @throws StorageException
	 *             if there was a problem reading from disk.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		return getEntriesByCommits(List.of(commit));
	}

	/**
	 * Returns all {@link RepositoryLogFileEntry}s for the given keys.
	 * 
	 * @throws StorageException
	 *             if there was a problem reading from disk.
	 */
	public List<RepositoryLogFileEntry> getEntriesByDeltaKeys(List<byte[]> keys, CommitDescriptor schedulingCommit)
			throws StorageException {
		List<byte[]> values = store.get(keys);
		List<RepositoryLogFileEntry> result = new ArrayList<>(keys.size());
		// Values are paired with keys by position; a key with no stored value yields an empty map
		// and adds nothing.
		CollectionUtils.forEachWithException(keys, values,
				(key, value) -> result.addAll(deserializeValue(key, value, schedulingCommit).values()));
		return result;
	}

	/**
	 * Returns all {@link RepositoryLogFileEntry}s for the given commit and {@link UniformPath.EType}.
	 * 
	 * @throws StorageException
	 *             if there was a problem reading from disk.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndEntryTypes(CommitDescriptor commit,
			EnumSet<UniformPath.EType> types) throws StorageException {
		List<RepositoryLogFileEntry> entries = getEntriesByCommit(commit);
		return CollectionUtils.filter(entries, entry -> types.contains(entry.getUniformPath().getType()));
	}

	/**
	 * Returns all {@link RepositoryLogFileEntry}s for the given commits.
	 * 
	 * @throws StorageException
	 *             if there was a problem reading from disk.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommits(List<CommitDescriptor> commits) throws StorageException {
		return getEntriesForCommits(commits).getValues();
	}

	/**
	 * Returns the oldest {@link CommitDescriptor} referencing the given path in one of the log entries for the given
	 * list of commits.
	 */
	public CommitDescriptor getOldestCommitForPath(List<CommitDescriptor> commits, UniformPath path)
			throws StorageException {
		// Throws if no given commit touches a code path below the path, since Collections.min
		// rejects an empty collection.
		return Collections.min(getCodePathsByCommits(commits, path).getKeys());
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<>());

		for (Entry<String, Long> entry : timestampByBranch.entrySet()) {
			// Deletes every key of the branch from timestamp+1 up to the latest possible commit,
			// so entries at exactly the rollback timestamp survive. The list is synchronized
			// because the scan callback may be invoked from several threads.
			store.scanKeys(
					serializeKeyPrefix(new CommitDescriptor(entry.getKey(), entry.getValue() + 1)),
					serializeKeyPrefix(CommitDescriptor.latestOnBranch(entry.getKey())),
					(key, value) -> deleteKeys.add(key));
		}

		store.remove(deleteKeys);
	}

	@TestOnly
	List<RepositoryLogFileEntry> getAllValues() throws StorageException {
		// An empty prefix matches every key in the index.
		PairList<byte[], byte[]> allEntries = store.getEntriesStartingWith(ByteArrayUtils.EMPTY_ARRAY);
		List<RepositoryLogFileEntry> result = new ArrayList<>();
		for (Pair<byte[], byte[]> entry : allEntries) {
			byte[] key = entry.getFirst();
			byte[] value = entry.getSecond();
			Map<ECommitType, RepositoryLogFileEntry> logEntries = deserializeValue(key, value);
			if (logEntries != null) {
				result.addAll(logEntries.values());
			}
		}
		return result;
	}
}
