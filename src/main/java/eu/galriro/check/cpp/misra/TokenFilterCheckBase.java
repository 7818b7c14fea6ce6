package eu.galriro.check.cpp.misra;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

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

	/**
	 * Returns the tokens to check; by default those of the check's code view without Python's docstrings (string
	 * literals standing alone as statement), which document the code as comments do.
	 */
	protected List<IToken> getTokens() throws CheckException {
		List<IToken> tokens = context.getTokens(getCodeViewOption());
		if (context.getLanguage() != ELanguage.PYTHON) {
			return tokens;
		}
		Set<IToken> docstrings = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT).stream()
				.map(ShallowEntity::includedTokens).filter(statement -> statement.size() == 1
						&& statement.getFirst().getType() == ETokenType.STRING_LITERAL)
				.map(List::getFirst).collect(Collectors.toSet());
		return tokens.stream().filter(token -> !docstrings.contains(token)).toList();
	}

	/** Returns whether the token is valid, i.e. gives no finding. */
	protected abstract boolean isValidToken(IToken token);

	/** Returns the message of the finding for an invalid token. */
	protected abstract String getFindingMessage(IToken token);
}
