package org.solmerio.engine.index.shared.element_details;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail that is used to prepend directives to the beginning of a file before
 * including other directive definitions.
 */
public class PrependDirectivesDetail extends TokenElementDetailBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Stores the tokens of the PrependDirective comment. */
	private final List<IToken> prependDirectives = new ArrayList<>();

	/** Adds the given tokens to the stored prepend directives. */
	public void appendTokensToPrependDirectives(List<IToken> directiveTokens) {
		// Tokens accumulate in call order across calls. Nothing here removes duplicates or clears
		// earlier tokens.
		prependDirectives.addAll(directiveTokens);
	}

	/** Returns the list of tokens that contain the saved PrependDirectives */
	public List<IToken> getPrependDirectiveTokens(){
		// Returns the internal list itself, so changes made by callers alter this detail.
		return prependDirectives;
	}
}
