package com.melnevo.index.code_change.refactoring_detection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Detects consistent renames of identifiers between an old and a new version of a method: two statements are equal
 * up to renaming if they differ only in identifiers that the methods declare (parameters, local variables, but no
 * members after {@code .}, {@code ->} or {@code ::} and none that a constructor's initializer list initializes) and
 * every old identifier is renamed to the same new identifier (and vice versa) throughout the method. The renames
 * found so far are kept until {@link #reset(Set, Set)}.
 */
public class RenameDetector {

	/** The renames from old to new identifiers found so far. */
	private final Map<String, String> oldToNew = new HashMap<>();

	/** The renames from new to old identifiers found so far. */
	private final Map<String, String> newToOld = new HashMap<>();

	/** The names the old method declares, the only ones that may be renamed. */
	private Set<String> oldDeclaredNames = Set.of();

	/** The names the new method declares, the only ones a name may be renamed to. */
	private Set<String> newDeclaredNames = Set.of();

	/**
	 * Forgets the renames, e.g. before comparing the next pair of methods, and takes the names the old and the new
	 * method declare.
	 */
	public void reset(Set<String> oldDeclaredNames, Set<String> newDeclaredNames) {
		oldToNew.clear();
		newToOld.clear();
		this.oldDeclaredNames = oldDeclaredNames;
		this.newDeclaredNames = newDeclaredNames;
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
		boolean initializerList = false;
		for (int i = 0; i < oldTokens.size(); i++) {
			IToken oldToken = oldTokens.get(i);
			IToken newToken = newTokens.get(i);
			if (oldToken.getType() != newToken.getType()) {
				return false;
			}
			String oldText = oldToken.getText();
			String newText = newToken.getText();
			// a member after ., -> or ::, or one that a constructor's initializer list (") : m(x), n{y}", also after
			// noexcept) initializes, is no declared name, so it is compared as itself
			ETokenType previous = i > 0 ? oldTokens.get(i - 1).getType() : null;
			ETokenType next = i + 1 < oldTokens.size() ? oldTokens.get(i + 1).getType() : null;
			initializerList |= previous == ETokenType.COLON && i > 1
					&& Set.of(ETokenType.RPAREN, ETokenType.NOEXCEPT).contains(oldTokens.get(i - 2).getType());
			if (oldToken.getType() != ETokenType.IDENTIFIER || previous == ETokenType.DOT
					|| previous == ETokenType.POINTERTO || previous == ETokenType.SCOPE
					|| initializerList && (previous == ETokenType.COLON || previous == ETokenType.COMMA)
							&& (next == ETokenType.LPAREN || next == ETokenType.LBRACE)) {
				if (!oldText.equals(newText)) {
					return false;
				}
				continue;
			}
			if (!oldText.equals(newText) && !(oldDeclaredNames.contains(oldText) && newDeclaredNames.contains(newText))
					|| !isConsistent(oldText, newText, addedOldToNew, oldToNew)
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
