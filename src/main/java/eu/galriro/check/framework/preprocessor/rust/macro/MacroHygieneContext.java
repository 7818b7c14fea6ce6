package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks identifier renames during macro expansion to maintain hygiene.
 *
 * <p>
 * In real Rust, macro-introduced bindings get unique hygiene contexts, so they
 * never collide with user code. Here this is simulated by renaming colliding
 * bindings. The renaming uses a {@code _N} suffix (e.g., {@code x_0},
 * {@code result_1}) to avoid collisions with already used identifiers.
 *
 * <p>
 * Excluded from renaming: {@code self}, {@code super}, {@code crate},
 * {@code Self}, and {@code _} (wildcard).
 */
public class MacroHygieneContext {

	/**
	 * These names keep their meaning regardless of scope, so renaming them would change what the
	 * expanded code refers to.
	 */
	private static final Set<String> EXCLUDED_IDENTIFIERS = Set.of("self", "super", "crate", "Self", "_");

	private final Set<String> usedIdentifiers;
	private final Map<String, String> currentExpansionRenames;
	/**
	 * The suffix counter is shared by all names and never reset, so suffixes grow across
	 * expansions, e.g. x_0 then y_1, not y_0.
	 */
	private int nextSuffix;

	public MacroHygieneContext() {
		usedIdentifiers = new HashSet<>();
		currentExpansionRenames = new HashMap<>();
		nextSuffix = 0;
	}

	/**
	 * Pre-registers identifiers that already exist in the caller's scope. Any
	 * macro-introduced binding that collides with these names will be renamed.
	 */
	public void addUsedIdentifiers(Collection<String> identifiers) {
		usedIdentifiers.addAll(identifiers);
	}

	/**
	 * Returns {@code true} if the given name is already used, i.e. a binding with
	 * that name would be renamed.
	 */
	public boolean isUsed(String identifier) {
		return usedIdentifiers.contains(identifier);
	}

	/**
	 * Called when the transcriber introduces a new binding. Returns the name to
	 * use in the expanded output - either unchanged (no collision) or renamed with
	 * suffix (collision detected).
	 *
	 * @param original
	 *            the name as written in the macro definition
	 * @return the name to emit in the expanded output
	 */
	public String registerBinding(String original) {
		if (EXCLUDED_IDENTIFIERS.contains(original)) {
			return original;
		}

		// A name seen for the first time is kept but recorded, so a later binding with the same
		// name in this or a following expansion is renamed.
		if (!usedIdentifiers.contains(original)) {
			// No collision - use original name and register it
			usedIdentifiers.add(original);
			return original;
		}

		// Collision - generate renamed identifier of the form `original_N`
		String renamed;
		// Candidates already in use are skipped; if x_0 is taken and the counter is 0, this yields
		// x_1 and leaves the counter at 2.
		do {
			renamed = original + "_" + nextSuffix;
			nextSuffix++;
		} while (usedIdentifiers.contains(renamed));

		usedIdentifiers.add(renamed);
		// A second colliding binding of the same name overwrites the mapping, so later references
		// resolve to the newest rename.
		currentExpansionRenames.put(original, renamed);
		return renamed;
	}

	/**
	 * Called when the transcriber references a name. Looks up the rename mapping
	 * of the current expansion (if any) and returns the appropriate output name.
	 *
	 * @param original
	 *            the name as written in the macro definition
	 * @return the name to emit in the expanded output
	 */
	public String resolveReference(String original) {
		// Names never renamed in the current expansion, including excluded ones, pass through
		// unchanged.
		return currentExpansionRenames.getOrDefault(original, original);
	}

	/**
	 * Adds all identifiers that appear in the metavariable captures to the used
	 * identifiers.
	 *
	 * @param identifiers
	 *            all raw IDENTIFIER token texts in the metavariable captures
	 */
	public void addCapturedIdentifiers(Collection<String> identifiers) {
		usedIdentifiers.addAll(identifiers);
	}

	/**
	 * Clears the per-expansion rename map so that rename state from a previous
	 * invocation does not leak into the next. The used-identifier set is preserved
	 * across calls.
	 */
	public void beginExpansion() {
		// Only the rename map is cleared, so names introduced by earlier expansions still count as
		// used and keep forcing renames.
		currentExpansionRenames.clear();
	}

	/**
	 * Returns an immutable copy of the current rename map.
	 */
	Map<String, String> getCurrentRenames() {
		return Map.copyOf(currentExpansionRenames);
	}
}
