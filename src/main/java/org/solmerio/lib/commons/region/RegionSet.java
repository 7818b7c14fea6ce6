package org.solmerio.lib.commons.region;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A set of positions, given as the union of {@link Region}s. */
public class RegionSet implements Serializable, Iterable<Region> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The regions in the set, possibly overlapping. */
	private final List<Region> regions = new ArrayList<>();

	/** Adds the region's positions to the set. */
	public void add(Region region) {
		regions.add(region);
	}

	/** Returns the regions of the set, as they were added. */
	@Override
	public Iterator<Region> iterator() {
		return Collections.unmodifiableList(regions).iterator();
	}

	/** Returns whether some region of the set contains the position. */
	public boolean contains(int position) {
		return regions.stream().anyMatch(region -> region.containsPosition(position));
	}

	/** Returns the number of distinct positions in the set, counting overlapping positions once. */
	public int getPositionCount() {
		List<Region> sorted = new ArrayList<>(regions);
		sorted.removeIf(Region::isEmpty);
		Collections.sort(sorted);
		int count = 0;
		long coveredUntil = Long.MIN_VALUE;
		for (Region region : sorted) {
			long start = Math.max(region.getStart(), coveredUntil + 1);
			if (start <= region.getEnd()) {
				count += (int) (region.getEnd() - start + 1);
				coveredUntil = region.getEnd();
			}
		}
		return count;
	}
}
