package com.melnevo.index.code_clones.constraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.core.StatementUnit;
import com.melnevo.index.code_clones.core.Unit;

/**
 * Clones are detected on normalized units, so that clones may differ in identifiers and literals. This constraint
 * only accepts clone classes whose clones are similar enough to the first clone in their unnormalized tokens: they are
 * consistently renamed (each differing token of the first clone always corresponds to the same token in the other
 * clone and vice versa), or most of their tokens are equal.
 */
public class SimilarityConstraint implements ICloneClassConstraint {

	/** The minimal fraction of equal tokens of clones that are not consistently renamed. */
	private static final double MIN_EQUAL_TOKEN_RATIO = 0.6;

	@Override
	public boolean isSatisfied(CloneClass cloneClass) {
		List<Clone> clones = cloneClass.getClones();
		if (clones.size() < 2) {
			return true;
		}
		List<String> reference = tokens(clones.get(0));
		for (Clone clone : clones.subList(1, clones.size())) {
			List<String> other = tokens(clone);
			if (reference.size() != other.size() || reference.isEmpty()) {
				// units not loaded or different tokenization; nothing to compare
				continue;
			}
			if (!isConsistentlyRenamed(reference, other) && equalRatio(reference, other) < MIN_EQUAL_TOKEN_RATIO) {
				return false;
			}
		}
		return true;
	}

	/** Returns the unnormalized tokens of the clone. */
	private static List<String> tokens(Clone clone) {
		List<String> tokens = new ArrayList<>();
		for (Unit unit : clone.getUnits()) {
			if (unit instanceof StatementUnit statement) {
				for (Unit token : statement.getTokenUnits()) {
					tokens.add(token.getUnnormalizedContent());
				}
			} else if (!unit.isSynthetic()) {
				tokens.add(unit.getUnnormalizedContent());
			}
		}
		return tokens;
	}

	private static boolean isConsistentlyRenamed(List<String> first, List<String> second) {
		Map<String, String> forward = new HashMap<>();
		Map<String, String> backward = new HashMap<>();
		for (int i = 0; i < first.size(); i++) {
			String a = first.get(i);
			String b = second.get(i);
			String mappedA = forward.putIfAbsent(a, b);
			String mappedB = backward.putIfAbsent(b, a);
			if ((mappedA != null && !mappedA.equals(b)) || (mappedB != null && !mappedB.equals(a))) {
				return false;
			}
		}
		return true;
	}

	private static double equalRatio(List<String> first, List<String> second) {
		int equal = 0;
		for (int i = 0; i < first.size(); i++) {
			if (first.get(i).equals(second.get(i))) {
				equal++;
			}
		}
		return (double) equal / first.size();
	}
}
