package com.melnevo.index.code_clones.constraint;

import java.util.List;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;

/**
 * Rejects clone classes with clones that overlap so much that they are no real duplicates: two clones of the same
 * element must start at least the minimal clone length apart (otherwise they are mostly the same code, e.g. in
 * repetitive sequences of statements).
 */
public class MinimalOverlappingConstraint implements ICloneClassConstraint {

	/** The minimal clone length (in units). */
	private final int minCloneLength;

	public MinimalOverlappingConstraint(int minCloneLength) {
		this.minCloneLength = minCloneLength;
	}

	@Override
	public boolean isSatisfied(CloneClass cloneClass) {
		List<Clone> clones = cloneClass.getClones();
		for (int i = 0; i < clones.size(); i++) {
			for (int j = i + 1; j < clones.size(); j++) {
				Clone first = clones.get(i);
				Clone second = clones.get(j);
				if (first.overlaps(second) && Math.abs(
						first.getStartUnitIndexInElement() - second.getStartUnitIndexInElement()) < minCloneLength) {
					return false;
				}
			}
		}
		return true;
	}
}
