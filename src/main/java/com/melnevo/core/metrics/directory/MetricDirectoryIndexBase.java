package com.melnevo.core.metrics.directory;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * Base class for the persistent index for metric IDs.
 */
public abstract class MetricDirectoryIndexBase extends IndexBase {

	/** {@inheritDoc} */
	protected MetricDirectoryIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Deserialize a byte array to a {@link MetricDirectoryEntry}.
	 */
	private @Nullable MetricDirectoryEntry deserializeMetricDirectoryEntry(byte[] bytes,
			StorageStringAbbreviator abbreviator) throws StorageException {
		// A null value is what the store yields for a missing key, so it becomes a null entry
		// rather than an error.
		if (bytes == null) {
			return null;
		}

		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
			return MetricsSerializationUtils.deserializeMetricDirectoryEntry(dis, abbreviator);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Serialize a native {@link MetricDirectoryEntry} to byte array. */
	private byte[] serializeMetricDirectoryEntry(MetricDirectoryEntry value, Map<String, Integer> abbreviationMap)
			throws StorageException {
		// Closing the streams happens only after toByteArray(), so the returned bytes are
		// complete.
		try (
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos)
		) {
			MetricsSerializationUtils.serializeMetricDirectoryEntry(value, dos, abbreviationMap);
			// Flushes any buffered bytes into bos before they are copied out.
			dos.flush();
			return bos.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Get MetricDirectoryEntries for given Uniform Paths.
	 *
	 * @param uniformPaths list of uniform paths to retrieve MetricDirectoryEntries for
	 * @return list of {@link MetricDirectoryEntry}s in same order as uniform paths. Null is returned for non-existing
	 * paths.
	 * @throws StorageException in case of a storage problem
	 */
	public List<@Nullable MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPaths)
			throws StorageException {
		// One abbreviator instance is used for both key building and value decoding, so the
		// abbreviation ids stay consistent.
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		List<byte[]> abbreviations = uniformPathsToSegmentedByteArrays(uniformPaths, abbreviator);

		List<MetricDirectoryEntry> results = new ArrayList<>(uniformPaths.size());
		// The store returns one value per key in key order, which keeps results aligned with
		// uniformPaths, nulls included.
		for (byte[] serializedEntry : store.get(abbreviations)) {
			results.add(deserializeMetricDirectoryEntry(serializedEntry, abbreviator));
		}
		return results;
	}

	/**
	 * Get {@link MetricDirectoryEntry} for a given Uniform Path.
	 *
	 * @param uniformPath uniform path to retrieve MetricDirectoryEntry for
	 * @return the {@link MetricDirectoryEntry}. Null is returned for non-existing paths.
	 * @throws StorageException in case of a storage problem
	 */
	public @Nullable MetricDirectoryEntry getMetricDirectoryEntry(String uniformPath) throws StorageException {
		// Exactly one key is requested, so index 0 always exists.
		return getMetricDirectoryEntries(List.of(uniformPath)).get(0);
	}

	/** Set several {@link MetricDirectoryEntry} at a time. */
	public void setMetricDirectoryEntries(PairList<String, MetricDirectoryEntry> entries) throws StorageException {
		PairList<byte[], byte[]> serializedEntries = new PairList<>(entries.size());
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Abbreviate all uniform paths of both outer and inner metric directory entries.
		HashSet<String> uniformPaths = HashSet.newHashSet(entries.size());
		for (Pair<String, MetricDirectoryEntry> entry : entries) {
			MetricDirectoryEntry metricDirectoryEntry = entry.getSecond();
			uniformPaths.add(metricDirectoryEntry.getUniformPath());
			uniformPaths.addAll(metricDirectoryEntry.getChildMetricsMap().keySet());
		}
		// The map is built once for the whole batch so that every entry reuses the same
		// abbreviations.
		Map<String, Integer> abbreviationLookup = abbreviator.buildAbbreviationMap(uniformPaths);
		for (Pair<String, MetricDirectoryEntry> entry : entries) {
			// The key comes from the pair's first element, while the abbreviated paths come from
			// the entry itself; the two need not be equal.
			serializedEntries.add(
					new Pair<>(uniformPathToSegmentedByteArray(entry.getFirst(), abbreviator),
							serializeMetricDirectoryEntry(entry.getSecond(), abbreviationLookup)));
		}

		store.put(serializedEntries);
	}

	private List<byte[]> uniformPathsToSegmentedByteArrays(List<String> uniformPaths,
			StorageStringAbbreviator abbreviator) throws StorageException {
		return CollectionUtils.mapWithException(uniformPaths,
				(String path) -> uniformPathToSegmentedByteArray(path, abbreviator));
	}

	/**
	 * Convert a provided uniform path into an abbreviated byte array that can be used in the underlying index. This is
	 * necessary to implement efficient lookup of uniform paths.
	 */
	private byte[] uniformPathToSegmentedByteArray(String uniformPath, StorageStringAbbreviator abbreviator)
			throws StorageException {
		// An empty path maps to an empty key. As a scan prefix this matches every entry.
		if (StringUtils.isEmpty(uniformPath)) {
			return new byte[0];
		}

		// A trailing "/" is stripped, so that a path with and without trailing "/" maps to the same key.
		uniformPath = StringUtils.stripSuffix(uniformPath, "/");
		// Each segment is abbreviated separately, so keys of entries in one folder share a byte
		// prefix, which the prefix scan relies on.
		String[] pathSegments = UniformPathUtils.splitPath(uniformPath);
		List<Integer> abbreviatedStrings = abbreviator.abbreviate(Arrays.asList(pathSegments));
		return ByteArrayUtils.serializeIntegerList(abbreviatedStrings);
	}

	/** Set a {@link MetricDirectoryEntry} for a given Uniform Path. */
	public void setMetricDirectoryEntry(String uniformPath, MetricDirectoryEntry entry) throws StorageException {
		setMetricDirectoryEntries(PairList.from(uniformPath, entry));
	}

	/**
	 * Remove {@link MetricDirectoryEntry} for the given uniform paths.
	 *
	 * @throws StorageException in case of a storage problem
	 */
	public void removeMetricDirectoryEntries(List<String> uniformPaths) throws StorageException {
		// Paths are normalised the same way as on write, so a trailing "/" still removes the
		// stored entry.
		store.remove(uniformPathsToSegmentedByteArrays(uniformPaths, store.getAbbreviator()));
	}

	/**
	 * Returns the {@link MetricDirectoryEntry}s for the given uniform path prefixes and all their children. A prefix
	 * could, for example, be a project with {@code uniform_path='/'} or a folder prefix with {@code
	 * uniform_path='/src/main'}. This also accepts empty strings or slashes, as they do not have to be filtered in the
	 * implementation.
	 * <p>
	 * NOTE: This includes not only the direct children of the given uniform path, but all entries under the path
	 * altogether.
	 *
	 * @throws StorageException in case of a storage problem
	 */
	public List<MetricDirectoryEntry> getMetricDirectoryEntriesForUniformPathPrefixes(List<String> prefixes)
			throws StorageException {

		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// A prefix of "/" becomes empty after stripping and so scans the whole index.
		List<byte[]> preparedPrefixes = uniformPathsToSegmentedByteArrays(prefixes, abbreviator);
		List<MetricDirectoryEntry> results = Collections.synchronizedList(new ArrayList<>());
		// The callback may run on several threads, which is why it is marked thread-safe; results
		// is a synchronized list here.
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				results.add(deserializeMetricDirectoryEntry(value, abbreviator));
			}
		};
		store.scan(preparedPrefixes, callback);
		// Exceptions raised inside the callback are collected during the scan and rethrown here,
		// after it finishes.
		callback.throwCaughtException();
		return results;
	}

	/** Exposes the index instance's name. */
	public abstract String getName();
}
