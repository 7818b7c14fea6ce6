package com.melnevo.index.testimpact;

import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.UniformPathToValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * An index that persists the mapping from a uniform path to the
 * {@link MethodLocationOffsetMapping}. It is used to link a method ID to a
 * {@link MethodLocation} and vice versa. Modeled using a
 * {@link UniformPathToValueIndex}.
 */
@Index(name = MethodIdIndex.INDEX_NAME, valueClasses = {
		MethodLocationOffsetMapping.class }, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIdIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "methods-to-ids";

	/** The backing index that stores the handles. */
	private final UniformPathToValueIndex<MethodLocationOffsetMapping> delegate;

	/** Creates the handle for use within a context of a {@link IStore}. */
	public MethodIdIndex(IStore store) {
		// All reads and writes go through this delegate, which is keyed by uniform path.
		delegate = UniformPathToValueIndex.of(store);
	}

	/** Gets the {@link MethodId} for the given method location. */
	@Nullable
	public MethodId getMethodId(MethodLocation method) throws StorageException {
		List<MethodId> mapped = getMethodIds(Collections.singletonList(method));
		// getOnlyElement never fails here because getMethodIds returns one entry per input; that
		// entry may be null.
		return Iterables.getOnlyElement(mapped);
	}

	/**
	 * Gets a list of {@link MethodId}s for the given list of
	 * {@link MethodLocation}s.
	 */
	public List<@Nullable MethodId> getMethodIds(List<MethodLocation> locations) throws StorageException {
		List<@Nullable MethodLocationOffsetMapping> mappings = getMappingsFor(
				locations.stream().map(MethodLocation::getUniformPath).toList());

		// The loop below pairs locations and mappings by position, so both lists must have the
		// same length and order.
		CCSMAssert.isTrue(locations.size() == mappings.size(),
				"Expecting to have one mapping for each method, even if null");

		List<MethodId> result = new ArrayList<>();
		for (int i = 0; i < locations.size(); i++) {
			MethodLocation method = locations.get(i);
			MethodLocationOffsetMapping mapping = mappings.get(i);
			// A null is added rather than skipped, so result positions keep matching the input
			// positions.
			if (mapping == null) {
				result.add(null);
			} else {
				Integer id = mapping.getId(method.getRegion());
				if (id == null) {
					result.add(null);
				} else {
					// IDs come from the shared pool, so equal path and number give the same
					// MethodId instance.
					result.add(MethodIdPool.getOrCreate(method.getUniformPath(), id));
				}
			}
		}

		CCSMAssert.isTrue(locations.size() == result.size(),
				"Expecting one element for each input element in the result.");
		return result;
	}

	/**
	 * Gets a {@link MethodIdMap} for the given list of {@link UniformPath}s.
	 */
	public MethodIdMap getAllMappingsFor(List<UniformPath> uniformPaths) throws StorageException {
		List<@Nullable MethodLocationOffsetMapping> methodLocationOffsetMappings = delegate
				.getValuesForUniformPaths(uniformPaths);
		// Paths and values are zipped by position, so the delegate must return values in request
		// order.
		return new MethodIdMap(CollectionUtils.zipAsMap(uniformPaths, methodLocationOffsetMappings));
	}

	/**
	 * Gets the {@link MethodLocationOffsetMapping}s for the given list of
	 * {@link UniformPath}s.
	 */
	public List<@Nullable MethodLocationOffsetMapping> getMappingsFor(List<UniformPath> uniformPaths)
			throws StorageException {
		return delegate.getValuesForUniformPaths(uniformPaths);
	}

	private MethodIdMap getAllMappingsForMethodIds(Collection<MethodId> methodIds) throws StorageException {
		// Paths are deduplicated so each file's mapping is read only once even if many IDs share
		// it.
		List<UniformPath> uniformPaths = CollectionUtils.mapDistinct(methodIds, MethodId::getUniformPath);
		return getAllMappingsFor(uniformPaths);
	}

	/**
	 * Gets a list of corresponding {@link MethodLocation}s for the given
	 * {@link MethodId}s.
	 */
	public List<MethodLocation> getMethodLocations(Collection<MethodId> methodKeys) throws StorageException {
		MethodIdMap methodIdsMapping = getAllMappingsForMethodIds(methodKeys);
		// One location is returned per input ID, in iteration order of methodKeys.
		return CollectionUtils.map(methodKeys, methodIdsMapping::getMethodLocation);
	}

	/** Stores updated mappings. */
	public void storeUpdatedMappings(MethodIdMap methodIdMap) throws StorageException {
		PairList<UniformPath, MethodLocationOffsetMapping> valuesToUpdate = new PairList<>();
		List<UniformPath> keysToRemove = new ArrayList<>();

		for (Map.Entry<UniformPath, MethodLocationOffsetMapping> entry : methodIdMap.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			MethodLocationOffsetMapping methodLocationOffsetMapping = entry.getValue();

			// Null or empty mappings delete the stored entry instead of persisting an empty value.
			if (methodLocationOffsetMapping == null || methodLocationOffsetMapping.isEmpty()) {
				keysToRemove.add(uniformPath);
			} else if (methodLocationOffsetMapping.hasBeenUpdated()) {
				valuesToUpdate.add(uniformPath, methodLocationOffsetMapping);
			}
		}

		// Updates are written before removals; a path is only ever in one of the two lists.
		delegate.setValuesForUniformPaths(valuesToUpdate);
		delegate.removeValuesForUniformPaths(keysToRemove);
	}

	/**
	 * Gets a {@link MethodIdMap} for all {@link UniformPath}s in this index.
	 */
	public MethodIdMap getMappingsForAllPaths() throws StorageException {
		return new MethodIdMap(delegate.getAllEntries().mapFirst(UniformPath::parse).toMap());
	}
}
