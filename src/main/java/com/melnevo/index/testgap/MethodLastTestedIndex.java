package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores per coverage partition and method when the method was last tested, i.e. the commit of the most recent
 * coverage that executed it. The values are kept per partition and file (key {@code partition##path}) as a map from
 * the associated region of the method to the commit. Besides, the index knows the commit of the last coverage upload
 * of each partition.
 */
@Index(name = MethodLastTestedIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodLastTestedIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-last-tested";

	/** Key of the map from partition to the commit of its last coverage upload. */
	private static final String LAST_UPLOAD_KEY = "#-#partition-last-upload#-#";

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		super(store);
	}

	/** Returns the test infos of all methods of the file in the given partitions. */
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath) throws StorageException {
		UniformPath path = UniformPath.parse(uniformPath);
		List<AssociatedMethodTestInfo> result = new ArrayList<>();
		List<String> keys = makeKeys(partitions, uniformPath);
		List<@Nullable HashMap<OffsetBasedRegion, CommitDescriptor>> values = loadValues(keys);
		for (int i = 0; i < keys.size(); i++) {
			HashMap<OffsetBasedRegion, CommitDescriptor> value = values.get(i);
			if (value != null) {
				String partition = partitions.get(i);
				value.forEach((region, commit) -> result
						.add(new AssociatedMethodTestInfo(partition, new MethodLocation(path, region), commit)));
			}
		}
		return result;
	}

	/**
	 * Returns the test infos of the methods at the given paths and regions in the given partitions. Only partitions
	 * with a known last update (as given by the map from partition to last update) are considered, so coverage of
	 * partitions that were removed is ignored.
	 */
	public List<AssociatedMethodTestInfo> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions,
			Map<String, CommitDescriptor> partitionLastUpdates) throws StorageException {
		List<String> updatedPartitions = new ArrayList<>(partitions);
		updatedPartitions.retainAll(partitionLastUpdates.keySet());
		List<MethodLocation> locations = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndRegions.size(); i++) {
			locations.add(new MethodLocation(UniformPath.parse(uniformPathsAndRegions.getFirst(i)),
					uniformPathsAndRegions.getSecond(i)));
		}
		return getTestInfos(updatedPartitions, locations);
	}

	/** Returns the test infos of the methods at the given locations in all partitions. */
	public List<AssociatedMethodTestInfo> getTimestampsForMethodKeys(List<MethodLocation> locations)
			throws StorageException {
		return getTestInfos(getPartitions(), locations);
	}

	/** Returns the test infos of the methods at the given locations in the given partitions. */
	public List<AssociatedMethodTestInfo> getTestInfos(List<String> partitions, List<MethodLocation> locations)
			throws StorageException {
		Map<String, List<MethodLocation>> locationsByPath = new LinkedHashMap<>();
		for (MethodLocation location : locations) {
			locationsByPath.computeIfAbsent(location.getUniformPath().toString(), path -> new ArrayList<>())
					.add(location);
		}
		List<AssociatedMethodTestInfo> result = new ArrayList<>();
		for (String partition : partitions) {
			List<String> paths = new ArrayList<>(locationsByPath.keySet());
			List<@Nullable HashMap<OffsetBasedRegion, CommitDescriptor>> values = loadValues(makeKeys(partition, paths));
			for (int i = 0; i < paths.size(); i++) {
				HashMap<OffsetBasedRegion, CommitDescriptor> value = values.get(i);
				if (value == null) {
					continue;
				}
				for (MethodLocation location : locationsByPath.get(paths.get(i))) {
					CommitDescriptor commit = value.get(normalize(location.getRegion()));
					if (commit != null) {
						result.add(new AssociatedMethodTestInfo(partition, location, commit));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Stores when the methods were last tested. If a method already has a later test commit in the partition, that
	 * one is kept.
	 */
	public void setLastMergedTimestamps(PairList<AccessKey, CommitDescriptor> lastTestedCommits)
			throws StorageException {
		Map<String, Map<OffsetBasedRegion, CommitDescriptor>> updatesByKey = new LinkedHashMap<>();
		for (int i = 0; i < lastTestedCommits.size(); i++) {
			AccessKey key = lastTestedCommits.getFirst(i);
			updatesByKey.computeIfAbsent(makeKey(key.partition(), key.uniformPath().toString()),
					storeKey -> new HashMap<>()).merge(normalize(key.region()), lastTestedCommits.getSecond(i),
							CommitDescriptor::max);
		}
		runLocked(INDEX_NAME, () -> {
			List<String> keys = new ArrayList<>(updatesByKey.keySet());
			List<@Nullable HashMap<OffsetBasedRegion, CommitDescriptor>> existing = loadValues(keys);
			PairList<String, byte[]> toStore = new PairList<>();
			for (int i = 0; i < keys.size(); i++) {
				HashMap<OffsetBasedRegion, CommitDescriptor> value = existing.get(i);
				if (value == null) {
					value = new HashMap<>();
				}
				for (Map.Entry<OffsetBasedRegion, CommitDescriptor> update : updatesByKey.get(keys.get(i)).entrySet()) {
					value.merge(update.getKey(), update.getValue(), CommitDescriptor::max);
				}
				toStore.add(keys.get(i), StorageUtils.serialize(value));
			}
			store.putWithStrings(toStore);
		});
		addPartitions(new HashSet<>(lastTestedCommits.getFirstList().stream().map(AccessKey::partition)
				.toList()));
	}

	/** Removes the test infos of the files in the partitions. */
	public void removeTestInfos(Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		removeValues(partitionAndPaths);
	}

	/** Stores the commits of the last coverage uploads of the partitions. */
	public void setPartitionsLastUpload(PairList<String, CommitDescriptor> partitionsAndCommits)
			throws StorageException {
		runLocked(LAST_UPLOAD_KEY, () -> {
			HashMap<String, CommitDescriptor> lastUploads = getLastUploads();
			for (int i = 0; i < partitionsAndCommits.size(); i++) {
				lastUploads.put(partitionsAndCommits.getFirst(i), partitionsAndCommits.getSecond(i));
			}
			store.putWithString(LAST_UPLOAD_KEY, StorageUtils.serialize(lastUploads));
		});
		addPartitions(new HashSet<>(partitionsAndCommits.getFirstList()));
	}

	/** Returns the commit of the last coverage upload of the partition, if known. */
	public Optional<CommitDescriptor> getPartitionLastUpload(String partition) throws StorageException {
		return Optional.ofNullable(getLastUploads().get(partition));
	}

	private HashMap<String, CommitDescriptor> getLastUploads() throws StorageException {
		HashMap<String, CommitDescriptor> lastUploads = StorageUtils.deserialize(store.getWithString(LAST_UPLOAD_KEY));
		if (lastUploads == null) {
			return new HashMap<>();
		}
		return lastUploads;
	}

	/** Returns the region as plain offset based region, as regions are compared by class. */
	private static OffsetBasedRegion normalize(OffsetBasedRegion region) {
		if (region.getClass() == OffsetBasedRegion.class) {
			return region;
		}
		return new OffsetBasedRegion(region.getStart(), region.getEnd());
	}

	private static List<String> makeKeys(List<String> partitions, String uniformPath) {
		List<String> keys = new ArrayList<>(partitions.size());
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	private List<@Nullable HashMap<OffsetBasedRegion, CommitDescriptor>> loadValues(List<String> keys)
			throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/** Identifies the test information of a method in a partition. */
	public record AccessKey(String partition, UniformPath uniformPath, OffsetBasedRegion region)
			implements Serializable {
	}
}
