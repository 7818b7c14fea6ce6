package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Base class for checks that look for {@link TokenPattern}s in entities.
 */
@Deprecated
public abstract class EntityTokenPatternCheckBase extends EntityTokenCheckBase {

	@Override
	protected void processTokens(List<IToken> entityTokens) throws CheckException {
		TokenPattern pattern = getFindingPattern();
		for (TokenPatternMatch match : pattern.findAll(entityTokens)) {
			// Group 0 is the whole match, so the finding spans every matched token.
			List<IToken> matchedTokens = match.groupTokens(0);
			String message = getFindingMessage(matchedTokens);
			buildFinding(message, buildLocation().forTokens(matchedTokens)).createAndStore();
		}
	}

	/** Returns the token pattern to look for. */
	protected abstract TokenPattern getFindingPattern();

	/** Returns the finding message for the given tokens. */
	protected abstract String getFindingMessage(List<IToken> matchedTokens);

}
