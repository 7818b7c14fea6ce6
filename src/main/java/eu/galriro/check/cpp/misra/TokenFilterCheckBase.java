package eu.galriro.check.cpp.misra;

import java.util.List;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class for checks that report each token that is not valid, e.g. a forbidden literal.
 */
public abstract class TokenFilterCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		for (IToken token : getTokens()) {
			if (!isValidToken(token)) {
				buildFinding(getFindingMessage(token), buildLocation().forToken(token)).createAndStore();
			}
		}
	}

	/** Returns the tokens to check; by default those of the check's code view. */
	protected List<IToken> getTokens() throws CheckException {
		return context.getTokens(getCodeViewOption());
	}

	/** Returns whether the token is valid, i.e. gives no finding. */
	protected abstract boolean isValidToken(IToken token);

	/** Returns the message of the finding for an invalid token. */
	protected abstract String getFindingMessage(IToken token);
}
