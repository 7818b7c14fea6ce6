package com.melnevo.index.code_change.refactoring_detection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Detects consistent renames of identifiers between an old and a new version of a method: two statements are equal
 * up to renaming if they differ only in identifiers and every old identifier is renamed to the same new identifier
 * (and vice versa) throughout the method. The renames found so far are kept until {@link #reset()}.
 */
public class RenameDetector {

	/** The renames from old to new identifiers found so far. */
	private final Map<String, String> oldToNew = new HashMap<>();

	/** The renames from new to old identifiers found so far. */
	private final Map<String, String> newToOld = new HashMap<>();

	/** Forgets the renames, e.g. before comparing the next pair of methods. */
	public void reset() {
		oldToNew.clear();
		newToOld.clear();
	}

	/**
	 * Returns whether the new statement equals the old one up to renames of identifiers that are consistent with the
	 * renames found before. If so, the renames of the statement are recorded.
	 */
	public boolean isConsistentRename(List<IToken> oldTokens, List<IToken> newTokens) {
		if (oldTokens.size() != newTokens.size()) {
			return false;
		}
		Map<String, String> addedOldToNew = new HashMap<>();
		Map<String, String> addedNewToOld = new HashMap<>();
		for (int i = 0; i < oldTokens.size(); i++) {
			IToken oldToken = oldTokens.get(i);
			IToken newToken = newTokens.get(i);
			if (oldToken.getType() != newToken.getType()) {
				return false;
			}
			String oldText = oldToken.getText();
			String newText = newToken.getText();
			if (oldToken.getType() != ETokenType.IDENTIFIER) {
				if (!oldText.equals(newText)) {
					return false;
				}
				continue;
			}
			if (!isConsistent(oldText, newText, addedOldToNew, oldToNew)
					|| !isConsistent(newText, oldText, addedNewToOld, newToOld)) {
				return false;
			}
			addedOldToNew.put(oldText, newText);
			addedNewToOld.put(newText, oldText);
		}
		oldToNew.putAll(addedOldToNew);
		newToOld.putAll(addedNewToOld);
		return true;
	}

	/** Returns whether mapping the name to the target agrees with the mappings known so far. */
	private static boolean isConsistent(String name, String target, Map<String, String> added,
			Map<String, String> known) {
		String mapped = added.containsKey(name) ? added.get(name) : known.get(name);
		return mapped == null || mapped.equals(target);
	}
}
