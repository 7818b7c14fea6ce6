package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Budget tracker for macro expansion depth and output size.
 */
public class RustMacroExpansionContext {

	/**
	 * Maximum total tokens produced per expansion chain.
	 *
	 * <p>Prevents pathological cases (e.g., nested macro calls producing
	 * exponential output). When exceeded, expansion is aborted.</p>
	 */
	private static final int MAX_TOKENS_PER_EXPANSION = 500000;

	private int depth = 0;
	private int expandedTokenCount = 0;
	private boolean depthLimitReached = false;

	/**
	 * Definitions that were actually expanded during this context's
	 * lifetime.
	 */
	private final Set<RustMacroDefinition> usedDefinitions = new HashSet<>();

	/**
	 * @return current nesting depth
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Increments nesting depth. Resets budget counter and depth-limit flag
	 * on first push.
	 */
	public void pushMacro() {
		// Only the outermost push resets the counters, so the budget and depth flag cover a whole
		// chain of nested expansions and are never cleared halfway through.
		if (depth == 0) {
			expandedTokenCount = 0;
			depthLimitReached = false;
		}
		depth++;
	}

	/** Decrements nesting depth. */
	public void popMacro() {
		// Popping below zero throws, which catches a pop without a matching push.
		if (depth <= 0) {
			throw new IllegalStateException("No macro is currently being expanded");
		}
		depth--;
	}

	/**
	 * Records the number of tokens produced by an expansion step.
	 *
	 * @param count number of tokens added
	 */
	public void recordExpandedTokens(int count) {
		expandedTokenCount += count;
	}

	/**
	 * @return {@code true} if the cumulative token count exceeds
	 *         {@value #MAX_TOKENS_PER_EXPANSION}
	 */
	public boolean isTokenLimitExceeded() {
		// The check is strict: exactly 500000 tokens still pass.
		return expandedTokenCount > MAX_TOKENS_PER_EXPANSION;
	}

	/** Marks that the depth limit was reached during this expansion. */
	public void setDepthLimitReached() {
		this.depthLimitReached = true;
	}

	/**
	 * @return {@code true} if the depth limit was reached during the
	 *         current expansion
	 */
	public boolean isDepthLimitReached() {
		return depthLimitReached;
	}

	/**
	 * Records that the given definition was expanded at least once.
	 */
	public void recordUsedDefinition(RustMacroDefinition definition) {
		usedDefinitions.add(definition);
	}

	/**
	 * Returns the set of definitions that were expanded.
	 */
	public Set<RustMacroDefinition> getUsedDefinitions() {
		return Collections.unmodifiableSet(usedDefinitions);
	}
}
