package org.solmerio.engine.persistence.index.keyed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores the history of keyed objects: every stored version of an object under its id and timestamp, and removals
 * as empty versions. It also records the known columns (keys) with their types and the known values of text
 * columns. Keys: {@code o<id><timestamp>} (versions), {@code c<column>} (types), {@code v<column>\0<value>}.
 */
public abstract class KeyedObjectIndexBase<T> extends IndexBase implements IKeyedObjectIndex<T> {

	/** The prefix of object versions. */
	private static final byte[] OBJECT_PREFIX = { 'o' };

	/** The prefix of column types. */
	private static final byte[] COLUMN_PREFIX = { 'c' };

	/** The prefix of known column values. */
	private static final byte[] VALUE_PREFIX = { 'v' };

	/** The length of the timestamp at the end of version keys. */
	private static final int TIMESTAMP_LENGTH = Long.BYTES;

	/** Known values longer than this are not recorded. */
	private static final int MAX_KNOWN_VALUE_LENGTH = 200;

	/** The describer of the objects. */
	private final IKeyedObjectDescriber<T> describer;

	/** Constructor. */
	protected KeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store);
		this.describer = describer;
	}

	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		return describer;
	}

	/** Returns the key bytes of the id; the default is its UTF-8 bytes followed by a zero byte. */
	protected byte[] convertIdToBytes(String id) throws StorageException {
		return ByteArrayUtils.concat(id.getBytes(StandardCharsets.UTF_8), new byte[] { 0 });
	}

	/**
	 * Returns the id whose key bytes (as made by {@link #convertIdToBytes(String)}) start at the offset of the version
	 * key, which ends with the 8 bytes of the timestamp.
	 */
	protected String convertBytesToId(byte[] key, int offset) throws StorageException {
		return new String(key, offset, key.length - offset - TIMESTAMP_LENGTH - 1, StandardCharsets.UTF_8);
	}

	/** Stores the objects as versions at the paired timestamps. */
	public void store(PairList<Long, T> objects) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		Map<String, EKeyedObjectType> columns = new HashMap<>();
		Set<String> knownValueKeys = new LinkedHashSet<>();
		for (int i = 0; i < objects.size(); i++) {
			T object = objects.getSecond(i);
			entries.add(versionKey(describer.getId(object), objects.getFirst(i)), describer.serialize(object));
			for (String column : describer.getKeys(object)) {
				EKeyedObjectType type = describer.getType(column);
				columns.put(column, type);
				if (type.getElementType() == EKeyedObjectType.STRING) {
					for (String value : KeyedObjectValues.getComparableValues(type,
							describer.getValueAccessor(column).apply(object))) {
						if (value.length() <= MAX_KNOWN_VALUE_LENGTH) {
							knownValueKeys.add(column + '\0' + value);
						}
					}
				}
			}
		}
		columns.forEach((column, type) -> entries.add(columnKey(column), utf8(type.name())));
		for (String knownValueKey : knownValueKeys) {
			entries.add(ByteArrayUtils.concat(VALUE_PREFIX, utf8(knownValueKey)), ByteArrayUtils.EMPTY_ARRAY);
		}
		store.put(entries);
	}

	/** Stores the objects as versions at the timestamp. */
	public void store(long timestamp, List<T> objects) throws StorageException {
		PairList<Long, T> timedObjects = new PairList<>();
		for (T object : objects) {
			timedObjects.add(timestamp, object);
		}
		store(timedObjects);
	}

	/** Marks the objects of the ids that exist at the timestamp as removed from the timestamp on. */
	public void removeByIds(Collection<String> ids, long timestamp) throws StorageException {
		PairList<byte[], byte[]> tombstones = new PairList<>();
		for (String id : ids) {
			if (getById(id, timestamp) != null) {
				tombstones.add(versionKey(id, timestamp), ByteArrayUtils.EMPTY_ARRAY);
			}
		}
		store.put(tombstones);
	}

	/** Returns the version of the object at the timestamp, or {@code null} if it did not exist then. */
	public @Nullable T getById(String id, long timestamp) throws StorageException {
		byte[] prefix = ByteArrayUtils.concat(OBJECT_PREFIX, convertIdToBytes(id));
		byte[][] latest = new byte[1][];
		store.scan(prefix, (key, value) -> {
			if (timestampOf(key) <= timestamp) {
				latest[0] = value;
			}
		});
		return toObject(latest[0]);
	}

	@Override
	public @Nullable T getById(String id) throws StorageException {
		return getById(id, Long.MAX_VALUE);
	}

	/** Returns the versions of the objects at the timestamp in the order of the ids, {@code null} where missing. */
	public List<T> getByIds(Collection<String> ids, long timestamp) throws StorageException {
		List<T> result = new ArrayList<>(ids.size());
		for (String id : ids) {
			result.add(getById(id, timestamp));
		}
		return result;
	}

	/** Returns, for each object existing at the timestamp, the timestamp of its version then. */
	public Map<String, Long> getAllIdsAndTimestamps(long timestamp) throws StorageException {
		Map<String, Long> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<Version>> entry : readVersions(timestamp).entrySet()) {
			Version latest = entry.getValue().getLast();
			if (!latest.isRemoval()) {
				result.put(entry.getKey(), latest.timestamp());
			}
		}
		return result;
	}

	/** Returns the ids of the objects existing at the timestamp. */
	public Set<String> getAllIds(long timestamp) throws StorageException {
		return new LinkedHashSet<>(getAllIdsAndTimestamps(timestamp).keySet());
	}

	@Override
	public Set<String> getAllIds() throws StorageException {
		return getAllIds(Long.MAX_VALUE);
	}

	/** Returns, by object id, the timestamps of all its stored versions (removals included) in time order. */
	public Map<String, List<Long>> getLookup() throws StorageException {
		Map<String, List<Long>> result = new LinkedHashMap<>();
		readVersions(Long.MAX_VALUE).forEach((id, versions) -> result.put(id,
				versions.stream().map(Version::timestamp).toList()));
		return result;
	}

	/** Applies the function to all current objects (with their ids) and returns the results. */
	public <R> List<R> mapAllObjects(Function<Pair<String, T>, R> function) throws StorageException {
		List<R> result = new ArrayList<>();
		for (Map.Entry<String, List<Version>> entry : readVersions(Long.MAX_VALUE).entrySet()) {
			T object = toObject(entry.getValue().getLast().data());
			if (object != null) {
				result.add(function.apply(new Pair<>(entry.getKey(), object)));
			}
		}
		return result;
	}

	@Override
	public List<T> getAllObjects() throws StorageException {
		return mapAllObjects(Pair::getSecond);
	}

	@Override
	public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
		Map<String, EKeyedObjectType> columns = new TreeMap<>();
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(COLUMN_PREFIX);
		for (int i = 0; i < entries.size(); i++) {
			String column = new String(entries.getFirst(i), 1, entries.getFirst(i).length - 1, StandardCharsets.UTF_8);
			columns.put(column, EKeyedObjectType.valueOf(new String(entries.getSecond(i), StandardCharsets.UTF_8)));
		}
		PairList<String, EKeyedObjectType> result = new PairList<>();
		columns.forEach(result::add);
		return result;
	}

	@Override
	public EKeyedObjectType getColumnType(String columnName) throws StorageException {
		byte[] type = store.get(columnKey(columnName));
		if (type == null) {
			return describer.getType(columnName);
		}
		return EKeyedObjectType.valueOf(new String(type, StandardCharsets.UTF_8));
	}

	@Override
	public List<String> getKnownValues(String key) throws StorageException {
		byte[] prefix = ByteArrayUtils.concat(VALUE_PREFIX, utf8(key + '\0'));
		List<String> values = new ArrayList<>();
		store.scanKeys(prefix, (storageKey, value) -> values
				.add(new String(storageKey, prefix.length, storageKey.length - prefix.length, StandardCharsets.UTF_8)));
		return values;
	}

	@Override
	public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
			long timestamp) throws StorageException {
		LinkedHashSet<String> columnSet = new LinkedHashSet<>(valueColumns);
		columnSet.addAll(exactValueColumns.getFirstList());
		columnSet.addAll(getAlwaysQueryColumns());
		List<String> columns = new ArrayList<>(valueColumns);
		columns.addAll(exactValueColumns.getFirstList());
		for (String column : columnSet) {
			if (!columns.contains(column)) {
				columns.add(column);
			}
		}
		List<Function<T, @Nullable Object>> accessors = new ArrayList<>();
		for (String column : columns) {
			accessors.add(describer.getValueAccessor(column));
		}

		List<TimedShallowObjectState> result = new ArrayList<>();
		for (Map.Entry<String, List<Version>> entry : readVersions(timestamp).entrySet()) {
			TimedShallowObjectState state = new TimedShallowObjectState(entry.getKey(), columns.size());
			boolean[] exactMatched = new boolean[exactValueColumns.size()];
			for (Version version : entry.getValue()) {
				T object = toObject(version.data());
				state.setExists(version.timestamp(), object != null);
				if (object == null) {
					continue;
				}
				for (int column = 0; column < columns.size(); column++) {
					state.insert(column, version.timestamp(), accessors.get(column).apply(object));
				}
				for (int i = 0; i < exactValueColumns.size(); i++) {
					Object value = accessors.get(valueColumns.size() + i).apply(object);
					exactMatched[i] |= KeyedObjectValues
							.getComparableValues(describer.getType(exactValueColumns.getFirst(i)), value).stream()
							.anyMatch(exactValueColumns.getSecond(i)::equalsIgnoreCase);
				}
			}
			if (allTrue(exactMatched)) {
				result.add(state);
			}
		}
		return result;
	}

	/** Whether all flags are set. */
	private static boolean allTrue(boolean[] flags) {
		for (boolean flag : flags) {
			if (!flag) {
				return false;
			}
		}
		return true;
	}

	/** Reads the versions up to the timestamp of all objects, by id, in time order. */
	private Map<String, List<Version>> readVersions(long timestamp) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(OBJECT_PREFIX);
		Map<String, List<Version>> versions = new LinkedHashMap<>();
		byte[] previousIdBytes = null;
		String previousId = null;
		for (int i = 0; i < entries.size(); i++) {
			byte[] key = entries.getFirst(i);
			long versionTimestamp = timestampOf(key);
			if (versionTimestamp > timestamp) {
				continue;
			}
			byte[] idBytes = Arrays.copyOfRange(key, 0, key.length - TIMESTAMP_LENGTH);
			String id = Arrays.equals(idBytes, previousIdBytes) ? previousId : convertBytesToId(key, 1);
			previousIdBytes = idBytes;
			previousId = id;
			versions.computeIfAbsent(id, newId -> new ArrayList<>())
					.add(new Version(versionTimestamp, entries.getSecond(i)));
		}
		return versions;
	}

	/** Returns the object of the stored version data, {@code null} for removals. */
	private @Nullable T toObject(byte @Nullable [] data) throws StorageException {
		if (data == null || data.length == 0) {
			return null;
		}
		return describer.deserialize(data);
	}

	/** Returns the key of the version of the object at the timestamp. */
	private byte[] versionKey(String id, long timestamp) throws StorageException {
		return ByteArrayUtils.concat(OBJECT_PREFIX, convertIdToBytes(id), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Returns the key of the type of the column. */
	private static byte[] columnKey(String column) {
		return ByteArrayUtils.concat(COLUMN_PREFIX, utf8(column));
	}

	/** Returns the timestamp at the end of a version key. */
	private static long timestampOf(byte[] key) {
		return ByteArrayUtils.getLongFromByteArray(key, key.length - TIMESTAMP_LENGTH);
	}

	/** Returns the UTF-8 bytes of the text. */
	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A stored version of an object.
	 *
	 * @param data
	 *            the serialized object, empty for a removal
	 */
	private record Version(long timestamp, byte[] data) {

		/** Whether the version marks a removal. */
		private boolean isRemoval() {
			return data.length == 0;
		}
	}
}
