package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.UniformPathToValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the {@link AssociatedMethodInfo}s of the methods of each file, keyed by the uniform path of the file. The
 * keys of the index are the uniform paths, so deltas of this index name the files whose methods changed.
 */
@Index(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = AssociatedMethodInfo.class)
public class MethodInfoIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-infos";

	/** The method infos per file. */
	private final UniformPathToValueIndex<ArrayList<AssociatedMethodInfo>> delegate;

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		super(store);
		delegate = UniformPathToValueIndex.of(store);
	}

	/** Splits a method key (see {@link MethodLocation#toIndexKey()}) into uniform path and region. */
	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegion(String methodKey) {
		MethodLocation location = MethodLocation.fromIndexKey(methodKey);
		return new Pair<>(location.getUniformPath().toString(), location.getRegion());
	}

	/**
	 * Returns the method infos of the files with exactly the given paths, including the information used for
	 * cross-annotation (the method keys, which other projects use to look up their coverage).
	 */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(
			List<UniformPath> uniformPaths) throws StorageException {
		return loadMethodInfos(uniformPaths);
	}

	/** Returns the method infos of the files with exactly the given paths. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
			List<UniformPath> uniformPaths) throws StorageException {
		return loadMethodInfos(uniformPaths);
	}

	/**
	 * Returns the method infos of the methods at the given paths and associated regions by their location; methods
	 * without info are missing from the map.
	 */
	public Map<MethodLocation, MethodInfo> getMethodInfoMapForExactPaths(
			PairList<UniformPath, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		Set<MethodLocation> wanted = new HashSet<>();
		for (int i = 0; i < uniformPathsAndRegions.size(); i++) {
			wanted.add(new MethodLocation(uniformPathsAndRegions.getFirst(i), uniformPathsAndRegions.getSecond(i)));
		}
		Map<MethodLocation, MethodInfo> result = new HashMap<>();
		for (AssociatedMethodInfo info : loadMethodInfos(
				CollectionUtils.mapDistinct(wanted, MethodLocation::getUniformPath))) {
			if (wanted.contains(info.getLocation())) {
				result.put(info.getLocation(), info);
			}
		}
		return result;
	}

	/** Returns the method infos of the methods at the given paths and associated regions, if there are any. */
	public List<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		return new ArrayList<>(getMethodInfoMapForExactPaths(uniformPathsAndRegions.mapFirst(UniformPath::parse))
				.values().stream().map(AssociatedMethodInfo.class::cast).toList());
	}

	/** Returns the method infos of all files at or below the given path. */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(UniformPath pathPrefix) throws StorageException {
		String prefix = pathPrefix.toString();
		List<AssociatedMethodInfo> result = new ArrayList<>();
		PairList<String, ArrayList<AssociatedMethodInfo>> entries = delegate.getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); i++) {
			String path = entries.getFirst(i);
			if (prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/")) {
				result.addAll(entries.getSecond(i));
			}
		}
		return result;
	}

	/** Replaces the method infos of the files. */
	public void setMethodInfos(PairList<UniformPath, List<AssociatedMethodInfo>> methodInfosByPath)
			throws StorageException {
		delegate.setValuesForUniformPaths(methodInfosByPath.mapSecond(ArrayList::new));
	}

	/** Removes the method infos of the files. */
	public void removeMethodInfos(Collection<UniformPath> uniformPaths) throws StorageException {
		delegate.removeValuesForUniformPaths(new ArrayList<>(uniformPaths));
	}

	private List<AssociatedMethodInfo> loadMethodInfos(List<UniformPath> uniformPaths) throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		for (@Nullable ArrayList<AssociatedMethodInfo> infos : delegate.getValuesForUniformPaths(uniformPaths)) {
			if (infos != null) {
				result.addAll(infos);
			}
		}
		return result;
	}
}
