package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;

/**
 * A base class for checks, that look at comments from the token stream.
 * 
 */
public abstract class CommentCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				// For the last token there is no next token to look ahead to, so the end line
				// comes from counting the comment's own lines.
				int commentEndLine = 0;
				if (i == tokens.size() - 1) {
					// the last token has no successor, so count the lines of the comment itself
					commentEndLine = TokenUtils.calculateEndLineByCountingLines(token);
				} else {
					commentEndLine = TokenUtils.estimateEndLineByLookahead(token, tokens.get(i + 1));
				}
				// Both line numbers are shifted by one before being handed to processComment.
				processComment(token, token.getLineNumber() + 1, commentEndLine + 1);
			}
		}
	}

	/**
	 * This method is called for each comment token together with the comment's start and end line. Sub classes
	 * should implement comment specific processing here.
	 */
	protected abstract void processComment(IToken token, int startLine, int endLine) throws CheckException;

}
