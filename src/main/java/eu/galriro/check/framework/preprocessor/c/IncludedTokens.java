package eu.galriro.check.framework.preprocessor.c;

import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.IToken;

/**
 * The tokens of a file that an include directive resolved to.
 */
public class IncludedTokens {

	/** The uniform path of the included file, or null if the include could not be resolved. */
	public final @Nullable String uniformPath;

	/** The tokens of the included file. */
	public final List<IToken> includedTokens;

	/** Whether the included file is visible, i.e. its code may end up in the preprocessed output. */
	public final boolean isVisible;

	/** Constructor. */
	public IncludedTokens(@Nullable String uniformPath, List<IToken> includedTokens, boolean isVisible) {
		this.uniformPath = uniformPath;
		this.includedTokens = includedTokens;
		this.isVisible = isVisible;
	}

	/** Creates the tokens of a visible file. */
	public IncludedTokens(String uniformPath, List<IToken> includedTokens) {
		this(uniformPath, includedTokens, true);
	}

	/** Returns the result for an include that could not be resolved. */
	public static IncludedTokens empty() {
		return new IncludedTokens(null, Collections.emptyList(), false);
	}

	/** Returns whether the include could not be resolved. */
	public boolean isEmpty() {
		return uniformPath == null;
	}
}
