package com.melnevo.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.code_clones.normalization.FastUnifiedNormalization;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * Computes the number of (non-synthetic) units of the elements and brings the clone classes into their final shape:
 * clones shorter than the minimal length are removed (clones with gaps may be shorter than their class), classes of
 * exclusive intra-component detection are split by component, and classes with fewer than two clones are dropped.
 */
public class CloneClassAndUnitCountUpdater {

	private final int minLength;

	private final boolean allowGaps;

	private final boolean exclusiveIntraComponentDetection;

	private final Collection<CloneClass> inputCloneClasses;

	private final Map<String, TokenElementInfo> uniformPathToElement;

	private final List<CloneClass> cloneClasses = new ArrayList<>();

	private final Map<String, Integer> uniformPathToUnitCount = new HashMap<>();

	public CloneClassAndUnitCountUpdater(int minLength, boolean allowGaps, boolean exclusiveIntraComponentDetection,
			Collection<CloneClass> cloneClasses, Map<String, TokenElementInfo> uniformPathToElement) {
		this.minLength = minLength;
		this.allowGaps = allowGaps;
		this.exclusiveIntraComponentDetection = exclusiveIntraComponentDetection;
		this.inputCloneClasses = cloneClasses;
		this.uniformPathToElement = uniformPathToElement;
	}

	/** Computes the unit counts and the final clone classes. */
	public void computeCloneClassesAndUnitCounts() {
		for (Map.Entry<String, TokenElementInfo> entry : uniformPathToElement.entrySet()) {
			List<Unit> units = FastUnifiedNormalization.getNormalizedUnits(entry.getValue());
			uniformPathToUnitCount.put(entry.getKey(), (int) units.stream().filter(unit -> !unit.isSynthetic()).count());
		}
		cloneClasses.clear();
		for (CloneClass cloneClass : inputCloneClasses) {
			List<Clone> clones = new ArrayList<>();
			for (Clone clone : cloneClass.getClones()) {
				if (clone.getLengthInUnits() >= minLength || (allowGaps && clone.gapCount() > 0)) {
					clones.add(clone);
				}
			}
			if (exclusiveIntraComponentDetection) {
				Map<String, List<Clone>> clonesByComponent = new LinkedHashMap<>();
				for (Clone clone : clones) {
					clonesByComponent.computeIfAbsent(Objects.toString(clone.getComponent(), ""),
							component -> new ArrayList<>()).add(clone);
				}
				for (List<Clone> componentClones : clonesByComponent.values()) {
					addCloneClass(cloneClass, componentClones);
				}
			} else {
				addCloneClass(cloneClass, clones);
			}
		}
	}

	/** Adds a class of the clones (if at least two) with the length of the original class. */
	private void addCloneClass(CloneClass original, List<Clone> clones) {
		if (clones.size() < 2) {
			return;
		}
		if (clones.size() == original.size()) {
			cloneClasses.add(original);
			return;
		}
		CloneClass cloneClass = new CloneClass(original.getNormalizedLength());
		for (Clone clone : clones) {
			cloneClass.add(clone.copy());
		}
		cloneClasses.add(cloneClass);
	}

	/** Returns the final clone classes. */
	public List<CloneClass> getCloneClasses() {
		return cloneClasses;
	}

	/** Returns the number of units per element. */
	public Map<String, Integer> getUniformPathToUnitCount() {
		return uniformPathToUnitCount;
	}
}
