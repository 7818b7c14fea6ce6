package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

/**
 * Base class for checks that look for certain token sequences inside entities.
 */
@Deprecated
public abstract class EntityTokenSequenceFindingCheckBase extends EntityTokenCheckBase {

	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		ETokenType[] findingSequence = getFindingSequence();
		// Each returned index is where a full occurrence of the sequence starts.
		for (int start : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, findingSequence)) {
			// afterEnd is exclusive: a 3-token sequence at index 5 gives 8, so the location ends
			// at token 7.
			int afterEnd = start + findingSequence.length;
			buildFinding(getFindingMessage(tokens, start, afterEnd),
					buildLocation().betweenTokens(tokens.get(start), tokens.get(afterEnd - 1))).createAndStore();
		}
	}

	/** Returns the token sequence that should result in a finding. */
	protected abstract ETokenType[] getFindingSequence();

	/**
	 * Returns the finding message. The message can use the tokens to give a more precise message and should
	 * ideally identify the matching token stream range as precisely as possible. The message will be attached
	 * to the range {@link List#subList(int, int) tokens.subList(startIndexInclusive, endIndexExclusive)}.
	 */
	protected abstract String getFindingMessage(List<IToken> tokens, int startIndexInclusive,
			int endIndexExclusive);
}
