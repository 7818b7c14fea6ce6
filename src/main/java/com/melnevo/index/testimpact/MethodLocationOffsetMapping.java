package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Assigns the methods of one file numbers that stay the same while a method moves within the file: a mapping between
 * method numbers and the (offset based) regions of the methods. New methods get the next unused number. The mapping
 * knows whether it was changed since it was loaded.
 */
@IndexValueClass
public class MethodLocationOffsetMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The regions by method number. */
	private final HashMap<Integer, OffsetBasedRegion> regionsById = new HashMap<>();

	/** The method numbers by region ({@code start-end}). */
	private final HashMap<String, Integer> idsByRegion = new HashMap<>();

	/** The next unused method number. */
	private int nextId;

	/** Whether the mapping was changed since it was created or loaded. */
	private transient boolean updated;

	/** Constructor of an empty mapping. */
	public MethodLocationOffsetMapping() {
		updated = true;
	}

	/** Copy constructor; the copy counts as not updated. */
	public MethodLocationOffsetMapping(MethodLocationOffsetMapping other) {
		regionsById.putAll(other.regionsById);
		idsByRegion.putAll(other.idsByRegion);
		nextId = other.nextId;
	}

	/** Returns the number of the method with the region, or {@code null} if there is none. */
	public @Nullable Integer getId(OffsetBasedRegion region) {
		return idsByRegion.get(key(region));
	}

	/** Returns the region of the method with the number, or {@code null} if there is none. */
	public @Nullable OffsetBasedRegion getRegion(int id) {
		return regionsById.get(id);
	}

	/** Returns the number of the method with the region, assigning the next unused number if it has none. */
	public int getOrInsert(OffsetBasedRegion region) {
		Integer id = getId(region);
		if (id != null) {
			return id;
		}
		int newId = nextId++;
		put(newId, region);
		return newId;
	}

	/** Moves the method with the number to the region. */
	public void changeRegion(int id, OffsetBasedRegion newRegion) {
		remove(id);
		put(id, newRegion);
	}

	/** Removes the method with the number. */
	public void remove(int id) {
		OffsetBasedRegion region = regionsById.remove(id);
		if (region != null) {
			idsByRegion.remove(key(region));
			updated = true;
		}
	}

	/** Returns the regions by method number. */
	public Map<Integer, OffsetBasedRegion> getRegionsById() {
		return regionsById;
	}

	/** Returns whether the mapping has no methods. */
	public boolean isEmpty() {
		return regionsById.isEmpty();
	}

	/** Returns whether the mapping was changed since it was created or loaded. */
	public boolean hasBeenUpdated() {
		return updated;
	}

	private void put(int id, OffsetBasedRegion region) {
		regionsById.put(id, new OffsetBasedRegion(region.getStart(), region.getEnd()));
		idsByRegion.put(key(region), id);
		updated = true;
	}

	private static String key(OffsetBasedRegion region) {
		return region.getStart() + "-" + region.getEnd();
	}

	@Override
	public String toString() {
		return regionsById.toString();
	}
}
