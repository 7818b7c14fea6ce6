/*
 * Reports each call whose callee identifier begins with the __Require prefix. It scans the
 * filtered token stream for identifiers directly followed by an opening parenthesis, and stores
 * one finding on each such identifier token.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

/**
 * Do not use {@code __Require} macros.
 * 
 * <p>
 * Every call of an identifier starting with "__Require" is reported.
 * </p>
 */
@Check(
        id = "cqse-cpp-dont-use-require-macros", 
        languages = {ELanguage.CPP, ELanguage.CPP_MS_CLI},
        parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class DoNotUseRequireMacroCheck extends CheckImplementationBase {

	private static final String REQUIRE_PREFIX = "__Require";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		
		for (int index : TokenStreamUtils.findAll(tokens, ETokenType.IDENTIFIER)){
			// The size test keeps index + 1 in range, so an identifier that is the last token is
			// skipped rather than read past the end.
			if (tokens.size() > index + 1 && tokens.get(index + 1).getType() == ETokenType.LPAREN) {
				IToken identifier = tokens.get(index);
				// The prefix match is case-sensitive, so "__RequireNoErr(" matches but
				// "__require(" does not.
				if (identifier.getText().startsWith(REQUIRE_PREFIX)) {
					buildFinding("Do not use '__Require' macros", buildLocation().forToken(identifier))
							.createAndStore();
				}
			}
		}
	}
}
