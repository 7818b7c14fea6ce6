package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

/**
 * Language feature parser for C and C++, which also resolves type aliases ({@code typedef}, {@code using}).
 */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	private CppLanguageFeatureParser(ELanguage language) {
		super(language, CppShallowParser.PRIMITIVE_TYPES, new CLikeVariableUseExtractor(
				ITokenMatcher.anyOfType(ETokenType.DOT, ETokenType.POINTERTO, ETokenType.SCOPE),
				CppShallowParser.VALID_IDENTIFIERS));
	}

	/** Creates the parser for C++ or, if cpp is false, for C. */
	public static CppLanguageFeatureParser createParser(boolean cpp) {
		return new CppLanguageFeatureParser(cpp ? ELanguage.CPP : ELanguage.C);
	}

	/** Returns whether the entity has the static modifier. */
	public boolean isStatic(eu.galriro.check.framework.shallowparser.framework.ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.STATIC);
	}

	/**
	 * Returns the type aliases defined in the tokens, by {@code typedef <type> <name>;} or
	 * {@code using <name> = <type>;}, mapping the alias name to the aliased tokens.
	 */
	public static Map<String, List<IToken>> getAliasMapping(List<IToken> tokens) {
		Map<String, List<IToken>> aliases = new HashMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.TYPEDEF && type != ETokenType.USING) {
				continue;
			}
			int end = TokenStreamUtils.firstTokenOfType(tokens, i, ETokenType.SEMICOLON, ETokenType.LBRACE);
			if (end < 0 || tokens.get(end).getType() != ETokenType.SEMICOLON) {
				continue;
			}
			List<IToken> declaration = tokens.subList(i + 1, end);
			if (type == ETokenType.USING && declaration.size() > 2 && declaration.get(0).getType().isIdentifier()
					&& declaration.get(1).getType() == ETokenType.EQ) {
				aliases.put(declaration.get(0).getText(), new ArrayList<>(declaration.subList(2, declaration.size())));
			} else if (type == ETokenType.TYPEDEF && declaration.size() > 1
					&& declaration.getLast().getType().isIdentifier()) {
				aliases.put(declaration.getLast().getText(),
						new ArrayList<>(declaration.subList(0, declaration.size() - 1)));
			}
			i = end;
		}
		return aliases;
	}

	/** Replaces the alias names among the tokens by the tokens they stand for (recursively). */
	public static List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliases) {
		return resolveAliases(tokens, aliases, new HashSet<>());
	}

	private static List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliases,
			Set<String> resolving) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			List<IToken> aliased = token.getType().isIdentifier() ? aliases.get(token.getText()) : null;
			if (aliased == null || !resolving.add(token.getText())) {
				result.add(token);
				continue;
			}
			result.addAll(resolveAliases(aliased, aliases, resolving));
			resolving.remove(token.getText());
		}
		return result;
	}
}
