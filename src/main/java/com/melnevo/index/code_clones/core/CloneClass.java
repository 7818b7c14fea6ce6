package com.melnevo.index.code_clones.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.digest.Digester;

/**
 * A set of clones, i.e. regions of the same normalized units.
 */
public class CloneClass {

	/** The length of the clones in normalized units. */
	private final int normalizedLength;

	private final List<Clone> clones = new ArrayList<>();

	public CloneClass(int normalizedLength) {
		this.normalizedLength = normalizedLength;
	}

	/** Returns the length of the (normalized) units the clones share. */
	public int getNormalizedLength() {
		return normalizedLength;
	}

	/** Returns the clones (unmodifiable). */
	public List<Clone> getClones() {
		return Collections.unmodifiableList(clones);
	}

	/** Adds the clone (which must not belong to another class). */
	public void add(Clone clone) {
		clones.add(clone);
		clone.setCloneClass(this);
	}

	/** Removes the clone. */
	public void remove(Clone clone) {
		if (clones.remove(clone)) {
			clone.setCloneClass(null);
		}
	}

	/** Returns the number of clones. */
	public int size() {
		return clones.size();
	}

	/**
	 * Returns whether all clones belong to the same (known) architecture component, as required for classes of
	 * intra-component clone detection.
	 */
	public boolean isValidIntraComponentClass() {
		if (clones.isEmpty()) {
			return true;
		}
		String component = clones.get(0).getComponent();
		return component != null && clones.stream().allMatch(clone -> Objects.equals(component, clone.getComponent()));
	}

	/**
	 * Returns an id identifying the clone class by the positions of its clones (independent of their order).
	 */
	public String computeId() {
		List<String> positions = new ArrayList<>();
		for (Clone clone : clones) {
			positions.add(clone.getUniformPath() + ":" + clone.getStartUnitIndexInElement() + ":"
					+ clone.getLengthInUnits());
		}
		Collections.sort(positions);
		positions.add(String.valueOf(normalizedLength));
		return Digester.createMD5Digest(String.join("|", positions).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return "CloneClass(length " + normalizedLength + "): " + clones;
	}
}
