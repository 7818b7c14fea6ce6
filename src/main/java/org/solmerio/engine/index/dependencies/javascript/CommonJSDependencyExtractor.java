/*
 * Finds CommonJS require calls with one string-literal argument in a file's tokens and maps each
 * resolved type to the call's location. At each position the window require ( "path" ) is matched.
 * If .member follows directly, that member is resolved from the module; otherwise the whole module
 * is resolved as a star dependency. Both kinds of resolution go to the JavaScript extractor given
 * at construction.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

public class CommonJSDependencyExtractor extends ContextAwareJavascriptDependencyExtractor {

	public CommonJSDependencyExtractor(JavascriptDependencyExtractor extractorContext) {
		super(extractorContext);
	}

	@Override
	public ListMap<String, ElementLocation> getDependenciesLocations(
			TokenElementInfo tokenElementInfo) {
		ListMap<String, ElementLocation> dependenciesLocations = new ListMap<>();

		List<IToken> tokens = tokenElementInfo.getTokens();
		// The i + 3 bound makes sure the four tokens that isRequireCall reads exist.
		for (int i = 0; i + 3 < tokens.size(); i++) {
			if (isRequireCall(tokens, i)) {
				String importString = tokens.get(i + 2).getText();
				int index = i;
				List<String> possiblyIncurredDependency;
				if (callIsFollowedByMemberAccess(tokens, i + 4)) {
					possiblyIncurredDependency = extractorContext.resolveSingleDependency(
							importString, tokens.get(i + 5).getText());
					// Together with the later i += 3 this also skips the dot and member: for
					// require('a').b at index 0, i reaches 5 and the loop's increment resumes at
					// 6.
					i += 2;
				} else {
					possiblyIncurredDependency = extractorContext
							.resolveStarDependency(importString);
				}
				// The location spans only require through the closing parenthesis, even when a
				// member access follows.
				possiblyIncurredDependency
						.forEach(type -> dependenciesLocations.add(type,
								DependencyExtractorBase.createLocation(
										tokenElementInfo.getUniformPath(),
										tokens.get(index), tokens.get(index + 3))));
				i += 3;
			}
		}

		return dependenciesLocations;
	}

	/** Returns true if the call is followed by a member access at the given index. */
	private static boolean callIsFollowedByMemberAccess(List<IToken> tokens,
			int indexOfPossibleMemberAccess) {
		return indexOfPossibleMemberAccess + 1 < tokens.size()
				&& tokens.get(indexOfPossibleMemberAccess).getType() == ETokenType.DOT
				&& tokens.get(indexOfPossibleMemberAccess + 1)
						.getType() == ETokenType.IDENTIFIER;
	}

	/**
	 * Returns true if the token at index i is a call of require and the following tokens
	 * are its parameters, it is the beginning of a call of require
	 */
	private static boolean isRequireCall(List<IToken> tokens, int i) {
		// The check for a preceding dot excludes member calls such as obj.require('x').
		return (i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT)
				&& tokens.get(i).getType() == ETokenType.IDENTIFIER
				&& tokens.get(i).getText().equals("require")
				&& tokens.get(i + 1).getType() == ETokenType.LPAREN
				&& tokens.get(i + 2).getType() == ETokenType.STRING_LITERAL
				&& tokens.get(i + 3).getType() == ETokenType.RPAREN;
	}

}
