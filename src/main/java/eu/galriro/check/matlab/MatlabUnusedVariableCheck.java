package eu.galriro.check.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Reports variables and parameters that are declared in a scope but never used.
 */
@Check(id = "cqse-matlab-unused-vars", languages = ELanguage.MATLAB, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class MatlabUnusedVariableCheck extends MatlabDefUseCheckBase {

	/** Unlike the base class, identifiers followed by a parenthesis also count as reads. */
	@Override
	protected List<IToken> parseReads(List<IToken> tokens) {
		// Unlike the base class, {@code x(2)} counts as a read of {@code x}. An indexed read
		// therefore marks the variable used, and so does a call to a function with that name.
		List<TokenPatternMatch> matches = (new TokenPattern()).notPrecededBy(NON_READ_PREDECESSOR_TOKENS)
				.sequence(ETokenType.IDENTIFIER).group(0).findAll(tokens);
		return TokenPatternMatch.getAllTokens(matches, 0);
	}

	/** All variables in the current scope that are 'declared' and 'unused' are reported. */
	@Override
	protected void createFindings() {
		// Only the innermost scope is reported, because checkBlock calls this once per block just
		// before popping it.
		for (IToken token : scopeStack.getLast().getDeclaredButUnusedVariables()) {
			buildFinding("Unused variable or parameter: " + token.getText(), buildLocation().forToken(token))
					.createAndStore();
		}
	}
}
