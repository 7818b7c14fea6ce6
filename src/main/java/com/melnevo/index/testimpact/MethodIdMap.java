package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The {@link MethodLocationOffsetMapping}s of several files: translates between {@link MethodLocation}s and
 * {@link MethodId}s. Files may have no mapping ({@code null}).
 */
public class MethodIdMap {

	/** The mappings by file. */
	private final Map<UniformPath, @Nullable MethodLocationOffsetMapping> mappings = new HashMap<>();

	/** Constructor. */
	public MethodIdMap(Map<UniformPath, ? extends @Nullable MethodLocationOffsetMapping> mappings) {
		this.mappings.putAll(mappings);
	}

	/** Copy constructor; the mappings are copied as well. */
	public MethodIdMap(MethodIdMap other) {
		other.mappings.forEach((path, mapping) -> mappings.put(path,
				mapping == null ? null : new MethodLocationOffsetMapping(mapping)));
	}

	/** Returns the mappings by file. */
	public Set<Map.Entry<UniformPath, @Nullable MethodLocationOffsetMapping>> entrySet() {
		return mappings.entrySet();
	}

	/** Sets the mapping of the file. */
	public void insert(UniformPath uniformPath, @Nullable MethodLocationOffsetMapping mapping) {
		mappings.put(uniformPath, mapping);
	}

	/** Returns the id of the method at the location, or {@code null} if it has none. */
	public @Nullable MethodId getMethodId(MethodLocation location) {
		MethodLocationOffsetMapping mapping = mappings.get(location.getUniformPath());
		if (mapping == null) {
			return null;
		}
		Integer id = mapping.getId(location.getRegion());
		if (id == null) {
			return null;
		}
		return MethodIdPool.getOrCreate(location.getUniformPath(), id);
	}

	/** Returns the location of the method with the id, or {@code null} if it is unknown. */
	public @Nullable MethodLocation getMethodLocation(MethodId methodId) {
		MethodLocationOffsetMapping mapping = mappings.get(methodId.getUniformPath());
		if (mapping == null) {
			return null;
		}
		OffsetBasedRegion region = mapping.getRegion(methodId.getId());
		if (region == null) {
			return null;
		}
		return new MethodLocation(methodId.getUniformPath(), region);
	}

	/** Returns the id of the method at the location, assigning a new one if it has none. */
	public MethodId getOrInsertMethodLocation(MethodLocation location) {
		MethodLocationOffsetMapping mapping = mappings.get(location.getUniformPath());
		if (mapping == null) {
			mapping = new MethodLocationOffsetMapping();
			mappings.put(location.getUniformPath(), mapping);
		}
		return MethodIdPool.getOrCreate(location.getUniformPath(), mapping.getOrInsert(location.getRegion()));
	}

	/** Removes the method with the id. */
	public void removeMethodId(MethodId methodId) {
		MethodLocationOffsetMapping mapping = mappings.get(methodId.getUniformPath());
		if (mapping != null) {
			mapping.remove(methodId.getId());
		}
	}

	/** Moves the method with the id from the old to the new location (in the same file). */
	public void changeRegion(MethodId methodId, MethodLocation oldLocation, MethodLocation newLocation) {
		MethodLocationOffsetMapping mapping = mappings.get(oldLocation.getUniformPath());
		if (mapping != null) {
			mapping.changeRegion(methodId.getId(), newLocation.getRegion());
		}
	}

	@Override
	public String toString() {
		return mappings.toString();
	}
}
