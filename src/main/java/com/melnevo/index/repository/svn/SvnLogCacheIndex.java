package com.melnevo.index.repository.svn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index that caches the raw results of Subversion's log operation.
 */
@Index(name = SvnLogCacheIndex.PLACEHOLDER, options = {EStorageOption.COMMIT_ISOLATED,
		EStorageOption.NO_ROLLBACK}, valueClasses = {SvnChangeEntry.class})
public class SvnLogCacheIndex extends ProjectIndexWithDynamicNameBase {

	// Placeholder in the index name; createIndexName substitutes the project so each project gets
	// its own index.
	public static final String PLACEHOLDER = "svn-log-cache-placeholder";

	/**
	 * Byte that is used in the revision keys to separate the repository
	 * identifier from the revision keys.
	 */
	private static final byte[] REVISION_SEPARATOR = new byte[]{(byte) 1};

	/**
	 * Byte that is used in the timestamp keys to separate the repository
	 * identifier from the timestamp keys.
	 */
	private static final byte[] TIMESTAMP_SEPARATOR = new byte[]{(byte) 2};

	/**
	 * Prefix byte of the external info keys. This is followed by the timestamp.
	 */
	private static final byte[] EXTERNAL_INFOS_PREFIX = new byte[]{(byte) 3};

	// Persisted change entries use their own prefix, keeping them out of the revision and
	// timestamp ranges that invalidateInformationStartingFrom deletes.
	private static final byte[] PERSISTED_CHANGE_ENTRY_PREFIX = new byte[]{(byte) 4};

	private static final byte[] PERSISTED_REPOSITORY_ROOTS_PREFIX = new byte[]{(byte) 5};

	private static final byte[] LIVE_BRANCHES_KEY = new byte[]{(byte) 6};

	// Text keys; they are assumed not to collide with the prefixed binary keys.
	private static final byte @NonNull [] LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY = StringUtils
			.stringToBytes("##latest##");

	private static final byte @NonNull [] LAST_SYNCED_TIMESTAMP_KEY = StringUtils
			.stringToBytes("##last-synced-timestamp##");

	private static final byte @NonNull [] MAIN_REPO_ROOT_SUFFIX_KEY = StringUtils
			.stringToBytes("##main-repo-root-suffix##");

	/** Creates a {@link SvnLogCacheIndex} name for a connector. */
	public static String createIndexName(String projectId) {
		return IProjectIndexWithDynamicName.createIndexName(projectId, PLACEHOLDER);
	}

	/** Constructor. */
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Inserts the given log entries into the index.
	 * <p>
	 * The log entries will be written as key-value pairs. Keys for entries are
	 * made up of revision identifier and repository identifier, so that log
	 * entries can be searched by revision. Values are the
	 * {@link SvnChangeEntry} instances.
	 */
	public void insertLogEntries(List<SvnChangeEntry> entries) throws StorageException {
		// Each entry is written twice: a revision key to the serialized entry, and a timestamp key
		// to the revision number, all in one put.
		PairList<byte[], byte[]> keysValues = new PairList<byte[], byte[]>();
		for (SvnChangeEntry entry : entries) {
			keysValues.add(makeRevisionKey(entry.getRepositoryRoot(), entry.getRevision()), StorageUtils.serialize(entry));
			keysValues.add(makeTimestampKey(entry.getRepositoryRoot(), entry.getTimestamp()),
					makeRevisionValue(entry.getRevision(), /* artificial */ false));
		}
		store.put(keysValues);
	}

	/**
	 * Inserts an artificial mapping from timestamp to revision for the given
	 * repository.
	 */
	public void insertTimestampToRevisionMapping(long timestamp, long revision, String repositoryUuid)
			throws StorageException {
		store.put(makeTimestampKey(repositoryUuid, timestamp), makeRevisionValue(revision, /* artificial */ true));
	}

	// The sign marks whether a timestamp mapping was inserted artificially or from a real log
	// entry; the magnitude is the revision. Example: revision 42 artificial is stored as -42.
	// Revision 0 cannot carry the mark.
	private static byte[] makeRevisionValue(long revision, boolean artificial) {
		if(artificial) {
			// Negative values mark artificial revisions
			revision = -revision;
		}
		return ByteArrayUtils.longToByteArray(revision);
	}

	// Strips the artificial marker, so callers see the plain revision number.
	private static long extractRevisionValue(byte[] value) {
	    return Math.abs(ByteArrayUtils.byteArrayToLong(value));
	}

	private static boolean isArtificialRevision(byte[] value) {
		return ByteArrayUtils.byteArrayToLong(value) < 0;
	}

	/**
	 * Constructs the timestamp key for lookup in the timestamp to revision mappings index.
	 */
	private static byte[] makeTimestampKey(String repositoryId, long timestamp) {
		return makeTimestampKey(StringUtils.stringToBytes(repositoryId), timestamp);
	}

	/**
	 * Constructs the timestamp key for lookup in the timestamp to revision mappings index.
	 */
	private static byte[] makeTimestampKey(byte[] repositoryId, long timestamp) {
		return ByteArrayUtils.concat(repositoryId, TIMESTAMP_SEPARATOR, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Constructs the revision key for lookup in the revision index.
	 */
	private static byte[] makeRevisionKey(String repositoryId, long revision) {
		// Range scans over these keys follow revision order only if longToByteArray is big-endian
		// and the revisions are non-negative.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(repositoryId), REVISION_SEPARATOR,
				ByteArrayUtils.longToByteArray(revision));
	}

	/**
	 * Returns the log entry for the given revision at the given root of a
	 * repository.
	 * <p>
	 * Note that due to MultiRepositories, only the revision number and (log
	 * id) are not enough to identify a log entry. Accordingly, we need the
	 * given root to request the log entry.
	 */
	public SvnChangeEntry getRepositoryLog(String repositoryRoot, long revision) throws StorageException {
		// Keyed by repository root as well as revision, because several repositories may share
		// revision numbers.
		return StorageUtils.deserialize(store.get(makeRevisionKey(repositoryRoot, revision)));
	}

	/**
	 * Returns change entries to the given repository root that were committed
	 * after the given revision, ordered by revision.
	 */
	public List<SvnChangeEntry> getLogEntriesAfter(String repositoryRoot, long revision) throws StorageException {
		ResultListCallback<SvnChangeEntry> callback = new ResultListCallback<SvnChangeEntry>();
		// Starts at revision + 1 so the given revision itself is excluded; the result is sorted
		// again because the callback may collect out of order.
		store.scan(makeRevisionKey(repositoryRoot, revision + 1), makeRevisionKey(repositoryRoot, Long.MAX_VALUE), callback);

		List<SvnChangeEntry> result = callback.getResultOrThrowException();
		Collections.sort(result);
		return result;
	}

	/** Returns the revision for the given timestamp in the given repository, or {@link Optional#empty()}. */
	public Optional<Long> getRevisionForExactTimestamp(String repositoryId, long timestamp) throws StorageException {
		byte[] value = store.get(makeTimestampKey(repositoryId, timestamp));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(extractRevisionValue(value));
	}

	/**
	 * Returns the revision for the given timestamp in the given repository, or 0, if no such revision exists.
	 * <p>
	 * For non-existing timestamps, the result is the <em>maximum revision of any timestamp <i>lower</i> than the given
	 * timestamp</em>.
	 */
	public long getOriginRevisionForTimestamp(String repositoryRoot, long timestamp) throws StorageException {
		byte[] repositoryRootBytes = StringUtils.stringToBytes(repositoryRoot);
		byte[] value = store.get(makeTimestampKey(repositoryRootBytes, timestamp));
		if (value != null) {
			return extractRevisionValue(value);
		}

		// Falls back to a backward search: a one-day window before the timestamp, then windows
		// that double in size, until a revision is found or time 0 is reached.
		long duration = Duration.ofDays(1).toMillis();

		// retry with exponentially larger duration until we find at least one revision in the interval
		long endKey = timestamp;
		// Example: timestamp 10 days in ms scans [9d,10d], then [7d,9d], then [3d,7d], then
		// [0,3d].
		long startKey = Math.max(0, endKey - duration);
		while (endKey > 0) {
			AtomicLong lowerRevision = new AtomicLong();
			store.scan(makeTimestampKey(repositoryRootBytes, startKey), makeTimestampKey(repositoryRootBytes, endKey),
					(k, v) -> lowerRevision.accumulateAndGet(extractRevisionValue(v), Math::max));
			long result = lowerRevision.get();
			if (result > 0) {
				return result;
			}

			duration *= 2;
			endKey = startKey;
			startKey = Math.max(0, endKey - duration);
		}
		return 0;
	}

	/**
	 * Inserts the externals information for the given timestamp into the cache. The timestamp must be larger than all
	 * timestamps previously inserted via this method.
	 *
	 * @throws StorageException if the timestamp is not larger than all previously inserted timestamps or if there is a
	 *                          problem during data retrieval or storage.
	 */
	public void insertExternalInfos(long timestamp, SvnExternalsInfo externalInfos) throws StorageException {
		// The latest-timestamp key enforces strictly increasing insertion and also lets readers of
		// the newest value skip a scan.
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes != null) {
			long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
			if (timestamp <= latestTimestamp) {
				throw new StorageException(
						"May not insert external infos for timestamp " + timestamp
								+ " as already stored for larger timestamp " + latestTimestamp
								+ " (violation of chronological insertion)");
			}
		}
		// The marker is written before the data, so if the second put fails the marker names a
		// timestamp with no stored data.
		store.put(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		store.put(makeExternalInfosKey(timestamp), StorageUtils.serialize(externalInfos));
	}

	/** Constructs the key that is used to store external infos for the given timestamp. */
	private static byte[] makeExternalInfosKey(long timestamp) {
		return ByteArrayUtils.concat(EXTERNAL_INFOS_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the latest stored svn:externals definition.
	 */
	public SvnExternalsInfo getLatestExternalInfos()
			throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes == null) {
			// Returns an empty info when nothing is stored, unlike getExternalInfos, which returns
			// null.
			return new SvnExternalsInfo();
		}

		long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);

		return StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestamp)));
	}

	/**
	 * Returns the stored svn:externals definition that is closest to the given timestamp. "Closest" is defined as the
	 * externals at the given timestamp or for the largest timestamp smaller than the given timestamp.
	 */
	public SvnExternalsInfo getExternalInfos(long timestamp)
			throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes == null) {
			return null;
		}

		long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
		// Any timestamp at or after the newest one is served by the newest entry without a scan.
		if (timestamp >= latestTimestamp) {
			return StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestamp)));
		}

		return scanForClosestExternalInfos(timestamp);
	}

	/**
	 * Uses exponential search to find the stored external info with the closest timestamp that is less than or equal
	 * to the given timestamp. Returns null if no such value exists.
	 */
	private SvnExternalsInfo scanForClosestExternalInfos(long timestamp) throws StorageException {
		// Window starts at five minutes and doubles each round until something is found or time 0
		// is passed.
		long duration = Duration.ofMinutes(5).toMillis();

		// retry with exponentially larger duration until we find at least one svn:externals in the interval
		long endKey = timestamp + 1;
		long startKey = Math.max(0, endKey - duration);
		while (endKey > 0) {

			Pair<byte[], byte[]> result = getBestKeyAndValue(startKey, endKey);
			if (result.getSecond() != null) {
				return StorageUtils.deserialize(result.getSecond());
			}

			duration *= 2;
			endKey = startKey;
			startKey = Math.max(0, endKey - duration);
		}
		return null;
	}

	/**
	 * Scans the index for the key value pair with the largest key in the given interval and returns it as result.
	 * Throws a {@link StorageException} if any storage error occurs.
	 */
	private Pair<byte[], byte[]> getBestKeyAndValue(long startTimestamp, long endTimestamp)
			throws StorageException {
		Pair<byte[], byte[]> result = new Pair<>(null, null);
		// The scan callback may be called concurrently and in any order, so the largest key is
		// picked by comparison under a lock.
		store.scan(makeExternalInfosKey(startTimestamp), makeExternalInfosKey(endTimestamp), (actualKey, value) -> {
			synchronized (result) {
				if (result.getFirst() == null || ByteArrayComparator.INSTANCE.compare(result.getFirst(), actualKey) < 0) {
					result.setFirst(actualKey);
					result.setSecond(value);
				}
			}
		});
		return result;
	}

	/**
	 * Checks if the log is empty, based on whether any svn externals information has been stored.
	 */
	public boolean isEmpty() throws StorageException {
		return store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY) == null;
	}

	public void invalidateInformationStartingFrom(long timestamp, Collection<String> repositoryRoots)
			throws StorageException {
		// Only external infos from the timestamp onward are dropped; older ones stay.
		StorageUtils.deleteRange(this.store, makeExternalInfosKey(timestamp), makeExternalInfosKey(Long.MAX_VALUE));
		// The latest marker is removed, not rewound, so isEmpty becomes true and getExternalInfos
		// returns null even when older infos remain, and the next insert accepts any timestamp.
		this.store.remove(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		// Keys are collected during the scans and removed afterwards, rather than deleted while a
		// scan is running.
		List<byte[]> deletedKeys = Collections.synchronizedList(new ArrayList<>());
		for (String repositoryRoot : repositoryRoots) {
			// remove only entries after the given timestamp for the current repository root
			byte[] startKey = makeTimestampKey(repositoryRoot, timestamp);
			byte[] endKey = makeTimestampKey(repositoryRoot, Long.MAX_VALUE);
			store.scan(startKey, endKey, (key, oldLogEntryValue) -> {
				// remove the timestamp only
				deletedKeys.add(key);

				long revision = extractRevisionValue(oldLogEntryValue);
				// Artificial mappings have no revision entry behind them, so only the timestamp
				// key is removed for them.
				if (!isArtificialRevision(oldLogEntryValue)) {
					// the value is a SvnChangeEntry: also remove it
					deletedKeys.add(makeRevisionKey(repositoryRoot, revision));
				}
			});
		}
		this.store.remove(deletedKeys);

		// If we deleted timestamps that lie behind the watermark, adjust the watermark
		OptionalLong watermark = getLastSyncedTimestamp();
		// Keeps the synced watermark strictly before the first invalidated timestamp, since that
		// data must be fetched again.
		if (watermark.isPresent() && watermark.getAsLong() >= timestamp) {
			updateLastSyncedTimestamp(timestamp - 1);
		}
	}

	/** Persists the given change entries. */
	public void persistChangeEntries(List<SvnChangeEntry> entries) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		Set<String> roots = new HashSet<>();
		for (SvnChangeEntry entry : entries) {
			keysValues.add(makePersistedChangeEntryKey(entry.getRepositoryRoot(), entry.getRevision()), StorageUtils.serialize(entry));
			roots.add(entry.getRepositoryRoot());
		}
		for (String root : roots) {
			// An empty-valued marker per root lets getPersistedRepositoryRoots list the roots with
			// one prefix scan.
			keysValues.add(ByteArrayUtils.concat(PERSISTED_REPOSITORY_ROOTS_PREFIX, StringUtils.stringToBytes(root)), new byte[0]);
		}
		store.put(keysValues);
	}

	private static byte[] makePersistedChangeEntryKey(String repositoryRoot, long revision) {
		// The {0,1,0} separator ends the root so that one root's range cannot run into another
		// root that shares its prefix.
		return ByteArrayUtils.concat(PERSISTED_CHANGE_ENTRY_PREFIX, StringUtils.stringToBytes(repositoryRoot), new byte[]{0, 1, 0}, ByteArrayUtils.longToByteArray(revision));
	}

	/** Returns the set of all repository roots that have entries in the persisted change entries index. */
	public Set<String> getPersistedRepositoryRoots() throws StorageException {
		Set<String> result = new HashSet<>();
		store.scan(SvnLogCacheIndex.PERSISTED_REPOSITORY_ROOTS_PREFIX, (key, value) -> {
			String repositoryRoot = StringUtils.bytesToString(ByteArrayUtils.removePrefix(SvnLogCacheIndex.PERSISTED_REPOSITORY_ROOTS_PREFIX, key));
			synchronized (result) {
				result.add(repositoryRoot);
			}
		});
		return result;
	}

	/** Retrieves all change entries for the given repository root that were committed at or later than the given revision. */
	public List<SvnChangeEntry> getPersistedEntries(String repositoryRoot, long revision)
			throws StorageException {
		// Unlike getLogEntriesAfter, the start revision is included here.
		byte[] startKey = SvnLogCacheIndex.makePersistedChangeEntryKey(repositoryRoot, revision);
		byte[] endKey = SvnLogCacheIndex.makePersistedChangeEntryKey(repositoryRoot, Long.MAX_VALUE);
		ResultListCallback<SvnChangeEntry> callback = new ResultListCallback<>();
		store.scan(startKey, endKey, callback);

		List<SvnChangeEntry> result = callback.getResultOrThrowException();
		// Sorted explicitly, because the scan callback may collect entries out of order.
		result.sort(Comparator.comparing(SvnChangeEntry::getRevision));
		return result;
	}

	/** Returns the last timestamp which is known to be completely synced and will not change, if any. */
	public OptionalLong getLastSyncedTimestamp() throws StorageException {
		byte[] value = store.get(LAST_SYNCED_TIMESTAMP_KEY);
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Updates the last timestamp which is known to be completely synced and will not change. */
	public void updateLastSyncedTimestamp(long timestamp) throws StorageException {
		store.put(LAST_SYNCED_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Returns the last main repository root suffix, if any. */
	public @Nullable String getMainRepositoryRoot() throws StorageException {
		byte[] value = store.get(MAIN_REPO_ROOT_SUFFIX_KEY);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Stores the main repository root suffix. */
	public void updateMainRepositoryRoot(String mainRepositoryRoot) throws StorageException {
		store.put(MAIN_REPO_ROOT_SUFFIX_KEY, StringUtils.stringToBytes(mainRepositoryRoot));
	}

	/** Returns the set of known live branches. */
	public Set<String> getLiveBranches() throws StorageException {
		byte[] value = store.get(LIVE_BRANCHES_KEY);
		if (value == null) {
			return CollectionUtils.emptySet();
		}
		return ISerializer.forSet(ISerializer.forString()).deserialize(value);
	}

	/** Stores the given set of live branches. */
	public void setLiveBranches(Collection<String> liveBranches) throws StorageException {
		// Converted to a set first, so duplicate branch names are stored once.
		store.put(LIVE_BRANCHES_KEY, ISerializer.forSet(ISerializer.forString()).serialize(CollectionUtils.asSet(liveBranches)));
	}

}
